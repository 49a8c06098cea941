/*
 * Holds the position, row, drawing anchor and active flag shared by game objects; subclasses
 * supply update and call updateRow after moving posY.
 */
package game;

public abstract class Entity
{  
    public short posX;
    public short posY;  
    public byte row;
    protected byte anchorX;
    protected byte anchorY;  
    public boolean active;

    public Entity()
    {
    	active = false;
    }

    protected abstract void update();

    protected final void updateRow()
    {
        // The row is posY in cells (posY / 8).
        row = (byte)UiHelper.shiftDown3(posY);
    }
}
