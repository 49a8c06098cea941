/*
 * A rectangle stored with signed width and height, whose edge getters normalise negative extents.
 * Its x and y also serve as a plain pair of bounds through setPosition, getMin, getMax and
 * overlaps, in whichever order they were set.
 */
package game;

public final class Rect
{
	private int x;
	private int y;
	private int width;
	private int height;
	
	public Rect(int x, int y, int width, int height)
	{
		this.x = this.y = this.width = this.height = 0;
		set(x, y, width, height);
	}
	
	public Rect(Rect rect)
	{
		copy(rect);
	}

	public final void set(int i, int j, int k, int l)
	{
		x = i;
		y = j;
		width = k;
		height = l;
	}
	
	public final void copy(Rect rect)
	{
		x = rect.x;
		y = rect.y;
		width = rect.width;
		height = rect.height;
	}
	
	public final void setX(int i)
	{
		x = i;
	}
	
	public final void setY(int i)
	{
		y = i;
	}
	
	public final void raiseY(int i)
	{
		y -= i;
	}
	
	public final int getTop()
	{
		// With y 10 and height -4, the top is 6 and the bottom 10.
		if(height < 0) return y + height;
		return y;
	}
	
	public final int getBottom()
	{
		if(height < 0) return y;
		return y + height;
	}
	
	public final int getLeft()
	{
		if(width < 0) return x + width;
		return x;
	}
	
	public final int getRight()
	{
		if(width < 0) return x;
		return x + width;
	}
	
	public final int getWidth()
	{
		return Math.abs(width);
	}
	
	public final int getHeight()
	{
		return Math.abs(height);
	}
	
	public final boolean intersects(Rect rect, boolean flag)
	{
		// The comparisons are strict, so rectangles that only share an edge do not intersect.
		if(rect.getRight() > getLeft() && rect.getLeft() < getRight() && rect.getBottom() > getTop() && rect.getTop() < getBottom()) return true;
		return false;
	}
	
	public final void setPosition(int i, int j)
	{
		x = i;
		y = j;
	}
	
	public final int getMin()
	{
		if(x > y) return y;
		return x;
	}
	
	public final int getMax()
	{
		if(y < x) return x;
		return y;
	}
	
	public final boolean overlaps(int i, int j)
	{
		// swap so that i is the lower bound
		if(i > j)
		{
			// The swap uses no temporary: i 7 and j 3 give j 10, then i 3, then j 7.
			j = i + j;
			i = j - i;
			j -= i;
		}
		// Both ends are inclusive: the range 5 to 9 overlaps 9 to 12.
		if(j >= getMin() && i <= getMax()) return true;
		return false;
	}
}
