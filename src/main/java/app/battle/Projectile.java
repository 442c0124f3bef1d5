/*
 * Builds a straight-line shot for a battle unit from a start point to an end point, cutting the
 * distance into steps of about stepSize pixels and picking one of eight facing codes. The
 * constructor does all the work: it sets the per-step deltas, places the current position at the
 * start and stores the direction, and other code advances the shot.
 */
package app.battle;

import app.util.StringUtil;

public final class Projectile {
    int stepSize = 12;

    private int sx;
    private int sy;
    private int endX;
    private int endY;

    int stepX;
    int stepY;

    int currentX;
    int currentY;
    int direction;

    BattleUnit owner;

    boolean finished;

    int effFrame;

    int steps;

    public Projectile(int sx, int sy, int ex, int ey, byte type, BattleUnit owner)
    {
        this.sx = sx;
        this.sy = sy;
        endX = ex;
        endY = ey;
        // Distance divided by stepSize, truncated; for example (0,0) to (60,0) gives 60/12 = 5
        // steps.
        steps = (int)StringUtil.sqrt((long)((this.sx - endX) * (this.sx - endX) + (this.sy - endY) * (this.sy - endY))) / stepSize;

        // A shot shorter than 12 pixels gets 0 steps, so stepX and stepY stay 0 and nothing is
        // divided by zero.
        if(steps != 0)
        {
            // Integer division drops the remainder, so steps times stepX can fall short of the end
            // point.
            stepX = (endX - this.sx) / steps;
            stepY = (endY - this.sy) / steps;
        }
        currentX = this.sx;
        currentY = this.sy;
        this.owner = owner;
    
        // Pick one of eight directions from the start-to-end vector
        int deltaX = ex - sx;
        int deltaY = ey - sy;
        
        byte dirCode = 0;
        int boxWidth = Math.abs(deltaX);
        int boxHeight = Math.abs(deltaY);
        // In each quadrant the code is sideways if twice the height is below the width, vertical
        // if twice the width is below the height, and diagonal otherwise; delta (30,10) gives 20 <
        // 30 and code 3, while (10,10) gives 7.
        if(deltaX > 0 && deltaY > 0)
        {
            if(boxHeight << 1 < boxWidth)
            {
                dirCode = 3;
            }
            else if(boxWidth << 1 < boxHeight)
            {
                dirCode = 1;
            }
            else
            {
                dirCode = 7;
            }
            
        }
        else if(deltaX < 0 && deltaY > 0)
        {
            if(boxHeight << 1 < boxWidth)
            {
                dirCode = 2;
            }
            else if(boxWidth << 1 < boxHeight)
            {
                dirCode = 1;
            }
            else
            {
                dirCode = 5;
            }
            
        }
        else if(deltaX < 0 && deltaY < 0)
        {
            if(boxHeight << 1 < boxWidth)
            {
                dirCode = 2;
            }
            else if(boxWidth << 1 >= boxHeight)
            {
                dirCode = 6;
            }
            else if(boxWidth << 1 < boxHeight)
            {
                dirCode = 0;
            }
            
        }
        else if(deltaX > 0 && deltaY < 0)
        {
            if(boxHeight << 1 < boxWidth)
            {
                dirCode = 3;
            }
            else if(boxWidth << 1 >= boxHeight)
            {
                dirCode = 4;
            }
            else if(boxWidth << 1 < boxHeight)
            {
                dirCode = 0;
            }
        }
        else if(deltaX == 0)
        {
            // When both deltas are zero the code lands here and gives code 0.
            dirCode = ey <= sy ? 0 : (byte)1;
            
        }
        else if(deltaY == 0)
        {
            dirCode = ex <= sx ? (byte)2 : 3;
        }
        direction = dirCode;

    }

}
