/*
 * An object placed on the battle map that bounces in and, once BattleScene.battleField comes near
 * during action 30, applies an effect chosen by its type. activate resets its state, sets anchors
 * per type and creates the shared ImageGroup for its image slot on first use. step first runs the
 * bounce; afterwards it tests reach, and after a successful take the next step deactivates the
 * object and queues its type with BattleScreen. The static arrays renderers and cycleIndex must
 * already be allocated before activate runs, and render uses the anchors and drawOffsetY that
 * activate and step set.
 */
package game;

public final class MapObject extends Entity
{
	private byte type;
	public boolean pickedUp;
	public static byte cycleIndex[];
	private byte linkId;
	public static ImageGroup renderers[];
	private byte drawOffsetY;
	private boolean entering;
	private byte phase;
	
	public MapObject()
	{
	}

	/**
	 * The arguments i and j become posX and posY, and k becomes linkId. Anchors default to 11 and
	 * 3 and are overridden per type, and types without a case keep the defaults.
	 */
	public final void activate(byte objectType, int i, int j, int k)
	{
		super.active = true;
		pickedUp = false;
		type = objectType;
		phase = 0;
		entering = true;
		linkId = (byte)k;
		// Updates this stage's cycleIndex entry through UiHelper.wrapIndex, bounded by 0 and the
		// last index of the stage's gates pool.
		cycleIndex[BattleScene.stageIndex] = (byte)UiHelper.wrapIndex(false, cycleIndex[BattleScene.stageIndex], 0, BattleScene.gates[BattleScene.stageIndex].length - 1, 1);
		super.posX = (short)i;
		super.posY = (short)j;
		super.updateRow();
		super.anchorX = 11;
		super.anchorY = 3;
		switch(type)
		{
			case 0: // '\0'
				super.anchorX = 12;
				break;

			case 1: // '\001'
				super.anchorX = 10;
				super.anchorY = 4;
				break;

			case 2: // '\002'
				super.anchorX = 9;
				super.anchorY = 5;
				break;

			case 3: // '\003'
				super.anchorX = 19;
				break;

			case 4: // '\004'
				super.anchorX = 9;
				super.anchorY = 2;
				break;

			case 5: // '\005'
			case 14: // '\016'
				super.anchorX = 10;
				break;

			case 6: // '\006'
				super.anchorX = 9;
				break;

			case 8: // '\b'
			case 16: // '\020'
				super.anchorX = 8;
				super.anchorY = 2;
				break;

			case 9: // '\t'
				super.anchorX = 10;
				super.anchorY = 2;
				break;

			case 10: // '\n'
			case 12: // '\f'
			case 15: // '\017'
				super.anchorY = 2;
				break;
		}
		// types from 17 upwards share one image
		byte slot = type >= 17 ? 17 : type;
		int imageId = slot + 83;
		// One ImageGroup per slot is shared by every object of that slot, so it is created only
		// while the slot is still empty.
		if(slot < 18 && renderers[slot] == null)
			renderers[slot] = new ImageGroup(imageId, (byte)1, -1, -1, -1, null, null, null);
	}

	public final void render(boolean flag)
	{
		if(!super.active)
			return;
		int i = type >= 17 ? 17 : type;
		renderers[i].drawOffset(false, false, false, false, super.posX - anchorX, (super.posY + anchorY) - (flag ? 0 : drawOffsetY), 36, 0, flag ? 22 : 21);
	}

	protected final void step()
	{
		if(!super.active)
			return;
		if(entering)
		{
			// short bounce when the object appears
			switch(phase)
			{
				case 0: // '\0'
					drawOffsetY = 4;
					break;

				case 1: // '\001'
					drawOffsetY = 0;
					break;

				case 2: // '\002'
					drawOffsetY = 2;
					break;

				case 3: // '\003'
					drawOffsetY = 1;
					break;

				case 4: // '\004'
					drawOffsetY = 0;
					entering = false;
					break;
			}
			// phase advances once per call, and the early return keeps the object out of reach for
			// the five steps the bounce lasts, with offsets 4, 0, 2, 1, 0.
			phase+=1;
			return;
		}
		// pickedUp is set on the step after a take, so one step passes with the object at its new
		// place before it deactivates and queues its type.
		if(pickedUp)
		{
			super.active = false;
			BattleScreen.queueEvent(type);
			return;
		}
		boolean inReach;
		// In reach only during role action 30, within one row, and within 3 cells of the x
		// distance.
		if(BattleScene.battleField.actionType == 30 && Math.abs(row - BattleScene.battleField.row) <= 1 && Math.abs(UiHelper.shiftDown3(posX - BattleScene.battleField.posX)) <= 3)
			inReach = true;
		else
			inReach = false;
		if(inReach)
		{
			boolean taken = false;
			// Types 0 to 5 are items, 6 to 13 equipment and 14 to 16 materials (which set the link
			// flag when linkId is 0 or more), and the rest are arts.
			if(UiHelper.isInRange(type, 0, 5))
				taken = BattleScene.battleField.useItem(type);
			else
			if(UiHelper.isInRange(type, 6, 13))
			{
				taken = BattleScreen.upgradeEquip(type);
				if(linkId >= 0)
					Enemy.setFlag(linkId);
			} else
			if(UiHelper.isInRange(type, 14, 16))
			{
				taken = BattleScreen.collectMaterial(type);
				if(linkId >= 0)
					Enemy.setFlag(linkId);
			} else
			{
				taken = BattleScene.battleField.addArt(type);
			}
			if(taken)
			{
				super.posY = BattleScene.battleField.posY;
				super.row = BattleScene.battleField.row;
				if(super.posX != BattleScene.battleField.posX)
					super.posX += super.posX >= BattleScene.battleField.posX ? -8 : 8;
				pickedUp = true;
			}
		}
	}

	/**
	 * update does nothing; the behaviour lives in step.
	 */
	protected final void update()
	{
	}
}
