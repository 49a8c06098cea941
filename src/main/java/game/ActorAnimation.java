/*
 * Battle scene whose map is chosen from the saved level and the current stage. onLoad turns
 * MainMenuScreen.savedLevel and the inherited stageIndex into four arguments for
 * BattleScene.loadMap: the numbers i and j, a per-level k, and a flag. Painting, leaving and
 * updating go straight to the BattleScene methods render, unload(true) and updateState. Some
 * levels derive i and j by offsetting stageIndex from a base, others list each stage, and several
 * stages of different levels reuse the same pair.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ActorAnimation extends BattleScene
{
    public ActorAnimation()
    {
    }

    protected final void onPaint(Graphics g)
    {
        super.render(g);
    }

    
    protected final void onLeave()
    {
        super.unload(true);
    }

    
    /**
     * Every value starts at -1 and the flag at false. A savedLevel outside 0 to 8 therefore
     * reaches loadMap with i, j and k all -1. A level whose inner switch has no case for
     * stageIndex keeps i and j at -1 but still sets that level's k.
     */
    protected final void onLoad()
        throws IOException
    {
        int i = -1;
        int j = -1;
        int k = -1;
        boolean flag = false;
        switch(MainMenuScreen.savedLevel)
        {
            // Level 0 is a straight offset for every stage: stageIndex 2 gives i 6, j 200 and k 6.
            case 0: // '\0'
                i = 4 + stageIndex;
                j = 198 + stageIndex;
                k = 6;
                break;

            case 1: // '\001'
                // Stages 0 and 1 are listed. From stage 2 the pair is 9 plus stageIndex and 203
                // plus stageIndex, so stage 2 gives 11 and 205, one past the stage 0 pair.
                switch(stageIndex)
                {
                    case 0: // '\0'
                        i = 10;
                        j = 204;
                        break;

                    case 1: // '\001'
                        i = 4;
                        j = 198;
                        break;

                    default:
                        i = (10 + stageIndex) - 1;
                        j = (204 + stageIndex) - 1;
                        break;
                }
                k = 8;
                break;

            // Stage 4 is taken out of the run, and the minus one for later stages closes the gap.
            // Stages 0 to 3 give i 17 to 20 and stage 5 gives 21, with j 194 more than i in every
            // case of this level.
            case 2: // '\002'
                switch(stageIndex)
                {
                    case 4: // '\004'
                        i = 6;
                        j = 200;
                        break;

                    default:
                        i = (17 + stageIndex) - (stageIndex <= 4 ? 0 : 1);
                        j = (211 + stageIndex) - (stageIndex <= 4 ? 0 : 1);
                        break;
                }
                k = 9;
                break;

            case 3: // '\003'
                // Stages 4 to 8 repeat a cycle of three: 4 and 7 give 26 and 220, 5 and 8 give 27
                // and 221, and 6 gives 28 and 222.
                if(UiHelper.isInRange(stageIndex, 4, 8))
                {
                    i = 26 + (stageIndex - 4) % 3;
                    j = 220 + (stageIndex - 4) % 3;
                } else
                {
                    i = 25 + stageIndex;
                    j = 219 + stageIndex;
                    // This branch runs only for stages below 4 or above 8, so the test really
                    // selects stage 9 and up. Stage 3 gives 28 and 222, stage 9 gives 29 and 223.
                    if(stageIndex >= 4)
                    {
                        i = 29 + (stageIndex - 9);
                        j = 223 + (stageIndex - 9);
                    }
                }
                k = 12;
                break;

            case 4: // '\004'
                // Only stages 0 to 7 have a case, so any other stageIndex leaves i and j at -1.
                // The flag is set only for stages 0 and 4.
                switch(stageIndex)
                {
                    case 0: // '\0'
                        i = 32;
                        j = 226;
                        flag = true;
                        break;

                    case 3: // '\003'
                        i = 33;
                        j = 227;
                        break;

                    case 4: // '\004'
                        i = 34;
                        j = 216;
                        flag = true;
                        break;

                    case 5: // '\005'
                        i = 17;
                        j = 211;
                        break;

                    case 6: // '\006'
                        i = 20;
                        j = 214;
                        break;

                    case 7: // '\007'
                        i = 35;
                        j = 228;
                        break;

                    // Stages 1 and 2 give 8 and 202, then 9 and 203.
                    case 1: // '\001'
                    case 2: // '\002'
                        i = (8 + stageIndex) - 1;
                        j = (202 + stageIndex) - 1;
                        break;
                }
                k = 8;
                break;

            case 5: // '\005'
                // Each stage from 0 to 11 sets a pair, and the flag is true only for stages 2, 3,
                // 9 and 10.
                switch(stageIndex)
                {
                    case 0: // '\0'
                        i = 36;
                        j = 229;
                        break;

                    case 1: // '\001'
                        i = 5;
                        j = 199;
                        break;

                    case 2: // '\002'
                        i = 37;
                        j = 204;
                        flag = true;
                        break;

                    case 3: // '\003'
                        i = 38;
                        j = 214;
                        flag = true;
                        break;

                    case 4: // '\004'
                    case 5: // '\005'
                    case 6: // '\006'
                        // Stage 4 gives 39 and 230, up to stage 6 with 41 and 232.
                        i = (39 + stageIndex) - 4;
                        j = (230 + stageIndex) - 4;
                        break;

                    case 7: // '\007'
                    case 10: // '\n'
                        // Stages 7 and 10 share j 210 but differ in i, 16 for stage 7 and 44 for
                        // stage 10.
                        flag = stageIndex == 10;
                        i = stageIndex != 7 ? 44 : 16;
                        j = 210;
                        break;

                    case 8: // '\b'
                    case 9: // '\t'
                        // Stages 8 and 9 share j 233, with i 42 and 43.
                        flag = stageIndex == 9;
                        i = stageIndex != 8 ? 43 : 42;
                        j = 233;
                        break;

                    case 11: // '\013'
                        i = 45;
                        j = 234;
                        break;
                }
                k = 12;
                break;

            case 6: // '\006'
                // The flag stays false for every stage of this level.
                switch(stageIndex)
                {
                    case 0: // '\0'
                        i = 46;
                        j = 235;
                        break;

                    case 1: // '\001'
                        i = 11;
                        j = 205;
                        break;

                    case 2: // '\002'
                        i = 19;
                        j = 213;
                        break;

                    case 3: // '\003'
                        i = 47;
                        j = 226;
                        break;

                    case 4: // '\004'
                    case 5: // '\005'
                        i = (48 + stageIndex) - 4;
                        j = (236 + stageIndex) - 4;
                        break;

                    case 6: // '\006'
                        i = 30;
                        j = 224;
                        break;

                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 11: // '\013'
                        // Stages 7 to 11 run from 50 and 238 up to 54 and 242.
                        i = (50 + stageIndex) - 7;
                        j = (238 + stageIndex) - 7;
                        break;
                }
                k = 12;
                break;

            case 7: // '\007'
                // The flag is never set here, and stage 10 repeats the pair that stage 5 gets from
                // the run of stages 5 to 9.
                switch(stageIndex)
                {
                    case 0: // '\0'
                    case 1: // '\001'
                        i = 12 + stageIndex;
                        j = 206 + stageIndex;
                        break;

                    case 2: // '\002'
                        i = 55;
                        j = 243;
                        break;

                    case 3: // '\003'
                        i = 14;
                        j = 208;
                        break;

                    case 4: // '\004'
                        i = 56;
                        j = 244;
                        break;

                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                        i = (57 + stageIndex) - 5;
                        j = (245 + stageIndex) - 5;
                        break;

                    case 10: // '\n'
                        i = 57;
                        j = 245;
                        break;

                    case 11: // '\013'
                        i = 62;
                        j = 250;
                        break;
                }
                k = 12;
                break;

            case 8: // '\b'
                // Stages 0 and 1 give 63 and 251, then 64 and 252. The flag is set for stages 6, 8
                // and 10, and stages 6 and 10 share the same pair.
                switch(stageIndex)
                {
                    case 0: // '\0'
                    case 1: // '\001'
                        i = 63 + stageIndex;
                        j = 251 + stageIndex;
                        break;

                    case 2: // '\002'
                        i = 42;
                        j = 233;
                        break;

                    case 3: // '\003'
                        i = 16;
                        j = 210;
                        break;

                    case 4: // '\004'
                        i = 15;
                        j = 209;
                        break;

                    case 5: // '\005'
                        i = 56;
                        j = 244;
                        break;

                    case 6: // '\006'
                    case 10: // '\n'
                        flag = true;
                        i = 65;
                        j = 248;
                        break;

                    case 7: // '\007'
                        i = 62;
                        j = 250;
                        break;

                    case 8: // '\b'
                        flag = true;
                        i = 66;
                        j = 245;
                        break;

                    case 9: // '\t'
                        i = 61;
                        j = 249;
                        break;

                    case 11: // '\013'
                        i = 67;
                        j = 253;
                        break;
                }
                k = 12;
                break;
        }
        // One call after the switch receives whatever values the matching cases left.
        super.loadMap(i, j, k, flag);
    }

    
    protected final void onUpdate()
    {
        super.updateState();
    }
 
}
