package unnamed;

/**
 * Two-stage easing in fixed point with 8 fraction bits: the goal draws an intermediate point,
 * which draws the current point.
 */
public final class SmoothFilter {
  private int curX;
  private int curY;

  private int velX;
  private int velY;

  private int goalX;
  private int goalY;

  private int posRate;
  private int velRate;


  public SmoothFilter() {
    reset();
  }

  public final void reset() {

    velRate = 4;
    // Rates are out of 64: the intermediate point closes 4/64 of its gap per update, and the
    // current point, at 64/64, jumps to it.
    posRate = 64;

    curX = 0;
    curY = 0;

    velX = 0;
    velY = 0;

    goalX = 0;
    goalY = 0;
  }

  public final int getY() {
    return curY >> 8;
  }

  public final int getCurX() {
    return curX;
  }

  public final int getCurY() {
    return curY;
  }

  public final int distanceX(int x) {
    return (x - curX) >> 8;
  }

  public final int distanceY(int y) {
    return (y - curY) >> 8;
  }

  /**
   * Sets the goal x and the intermediate x at once; the y goal
   * and the intermediate y are set to -0x8000, the given y is ignored.
   */
  public final void resetTo(int x, int y) {
    // Goal y is overwritten before use, so y never affects the result.
    goalY = -0x8000;
    velX = goalX = x;
    velY = goalY;
  }

  public final void setGoal(int x, int y) {
    goalX = x;
    goalY = y;
  }

  public final void setGoalX(int x) {
    goalX = x;
  }

  public final void update() {
    // ease the intermediate point toward the goal
    velX += ((goalX - velX) * velRate) >> 6;
    velY += ((goalY - velY) * velRate) >> 6;

    // ease the current point toward the intermediate point
    curX += ((velX - curX) * posRate) >> 6;
    curY += ((velY - curY) * posRate) >> 6;
  }

}
