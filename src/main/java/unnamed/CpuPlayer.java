/*
 * Drives a Player from computed input rather than keys. Each update call reads both fighters' move
 * indices, picks a move by a weighted random draw and passes that move's key code to the inherited
 * update. applyLevel must run before update, because it creates the weight arrays and the Random
 * used there. Timing uses wall-clock milliseconds in nextActionTime and nextKeyTime, so decisions
 * are spaced in real time rather than in calls. At level 0 or below no move is chosen: the player
 * only sends key 4 at standMove and otherwise advances with no input.
 */
package unnamed;

public final class CpuPlayer extends Player {

  /**
   * Values above zero enable the decision logic in update and divide every timing set in
   * applyLevel, so a higher level acts faster.
   */
  private int level;

  // computer config
  private int actionTime;
  /**
   * Shrinks by 0x20 steps during the listed own moves and recovers by 8 per call up to
   * maxReactionTime.
   */
  private int reactionTime;
  private int keypressTime;
  /**
   * Added to every positive weight from blockMove upward after the other adjustments.
   */
  private int minActionRate;
  /**
   * Neutral at 8: above 8 weight shifts toward grabMove and kickMove, below 8 toward knockdownMove
   * and wakeUpMove.
   */
  private int aggression;
  private int maxReactionTime;

  // state variables
  private int[] weights;
  /**
   * Per-move base weights built once in applyLevel; weights is refilled from them before every
   * draw.
   */
  private int[] actionFlags;
  private int weightSum;

  private java.util.Random random;
  /**
   * Non-negative value, drawn once per update and reused for the draw, the reaction delay and the
   * key delay.
   */
  private int randomValue;

  private long nextActionTime;
  private long nextKeyTime;

  private int keypressDelay;

  /**
   * Zero means no move is planned; while it is nonzero, update waits for nextKeyTime and then
   * sends pendingAction.
   */
  private int selectedAction;
  private int lastAction;

  private int pendingAction;
  private int currentAction;
  /**
   * Rate-weighted mean reach of the moves, minus 0x200; distances are compared against it when
   * weighing.
   */
  private int centerOffset;
  private int lastInput;
  private int targetX;


  public CpuPlayer(int id, String nameRef, int facing, int level) {
    super(id, null, facing);

    this.level = level;
    applyLevel();
  }

  public final void setLevel(int level) {
    this.level = level;
    applyLevel();
  }

  private void applyLevel() {
    System.gc();

    if (level > 0) {
      // reaction times

      aggression = 8;

      // Level 4 gives minActionRate 125, actionTime 15000, reactionTime and keypressTime 4000, so
      // idle waits are 7500 ms.
      minActionRate = 500 / level;
      actionTime = 60000 / level;
      reactionTime = 16000 / level;
      keypressTime = 16000 / level;
      maxReactionTime = reactionTime;
    }

    System.out.println("CPU Level: " + level);
    System.out.println("action time:   " + actionTime);
    System.out.println("reaction time: " + reactionTime);
    System.out.println("keypress time: " + keypressTime);
    System.out.println("idle time:     " + (actionTime >> 1));
    System.out.println("min action rate:   " + minActionRate);

    selectedAction = idleMove;
    centerOffset = 0;

    int matrixWeight = 0;
    weights = new int[getMoveCount()];

    actionFlags = new int[getMoveCount()];
    for (int i = 0; i < actionFlags.length; ++i) {
      int actionRate;
      if ((actionRate = getMoveAttribute(i, 2)) > 0) {
        // skip moves whose first key nibble is 0 or 1
        if ((getMoveAttribute(i, 0) & 0xF) != 0x0 && (getMoveAttribute(i, 0) & 0xF) != 0x1) {
          // Base weight is rate times 8, doubled for group-1 moves; rate 3 gives 24, or 48 in
          // group 1.
          actionFlags[i] = actionRate << 3;

          // moves of group 1 get twice the base weight
          if (getMoveAttribute(i, 80) == 1) {
            actionFlags[i] <<= 1;
          }

          // Reach is attribute 3 plus 4, weighted by rate cubed so frequent moves dominate the
          // mean.
          centerOffset += (getMoveAttribute(i, 3) + getMoveAttribute(i, 4)) * actionRate * actionRate * actionRate;
          matrixWeight += actionRate * actionRate * actionRate;
        }
      }
    }
    // Reaches 0x400 at rate 2 and 0x200 at rate 1 give (0x400*8 + 0x200*1) / 9 = 967, then 967 -
    // 0x200 = 455.
    centerOffset = centerOffset / matrixWeight - 0x200;

    random = new java.util.Random();
  }

  public final void reset() {
    aggression = 8;
    super.reset();
  }

  public final void update(int systemKey) {
    if (level > 0) {
      int myState = getCurrentIndex();
      int enemyState = getOpponent().getCurrentIndex();
      int rawInput = systemKey;

      long now = System.currentTimeMillis();
      // Masking the sign bit keeps every remainder taken from this value in [0, n).
      randomValue = random.nextInt() & 0x7fffffff;

      // Defaults to the key already being sent, so a planned key keeps going out until it is
      // cleared.
      int movementKey = currentAction;

      // react faster while moving or blocking, slow down again otherwise
      if (myState == highPunchMove || myState == lowPunchMove
        || myState == highKickMove || myState == lowKickMove) {

        if (reactionTime > 0x20) {
          reactionTime -= 0x20;
          keypressTime -= 0x20;
        }

        // second speed-up when moving against a holdingBack opponent or blocking an open one
        if ((myState == highPunchMove  && getOpponent().holdingBack)
        ||   (myState == highKickMove  && !getOpponent().holdingBack)) {
          if (reactionTime > 0x20) {
            reactionTime -= 0x20;
            keypressTime -= 0x20;
          }
          else {
            // keypressTime is lowered first because reactionTime is read before it is set to zero.
            keypressTime -= reactionTime;
            reactionTime -= reactionTime;
          }
        }

        // act no later than the reaction time
        if (nextActionTime > now + reactionTime) {
          nextActionTime = now + reactionTime;
        }
      }
      else if (reactionTime < maxReactionTime) {
        // Recovery is slower than the decline: undoing one 0x20 step takes four calls.
        reactionTime += 8;
        keypressTime += 8;
      }

      // interrupt, when player is attacking
      if (myState == specialMove || myState == walkBackMove || myState == guardMove
        || myState == standGuardMove || myState == walkForwardMove) {
        // These own moves make the next decision due at once.
        nextActionTime = now;
      }

      // process actions, observe interruptable moves
      if (isIdle() || myState == idleMove || myState == hitstunMove
      ||   myState == walkBackMove || myState == guardMove
      ||   myState == walkForwardMove || myState == standGuardMove) {

        // Only a new enemy move index with a positive rate, seen while waiting, stores the point
        // that move reaches and reschedules the decision within the reaction time.
        if (now < nextActionTime && enemyState != lastInput
            && getOpponent().getMoveAttribute(enemyState, 2) > 0) {
          // store the enemy action
          targetX = getOpponent().getPosX() - facing * getOpponent().getMoveAttribute(enemyState, 3) + getOpponent().getMoveAttribute(enemyState, 4);
          nextActionTime = now + (randomValue % reactionTime);
        }

        if (selectedAction == 0 && now >= nextActionTime) {
          // systemKey is compared against a random bound between 0x1800 and 0x37FF. Below it,
          // aggression follows the health lead: a lead of 20 gives 5, any deficit gives 10, and a
          // tie keeps the old value.
          if (rawInput < 0x1800 + (randomValue & 0x1FFF)) {
            int healthDiff;
            if ((healthDiff = getHealth() - getOpponent().getHealth()) > 0) {
              aggression = healthDiff >> 2;
            }
            else if (healthDiff < 0) {
              aggression = 10;
            }

            // process command
            nextActionTime = now;
          }

          // Weights start from the base weights each time, so no adjustment carries over to the
          // next draw.
          System.arraycopy(actionFlags, 0, weights, 0, actionFlags.length);

          // weigh all moves and pick one
          decision:
          try {
            int enemyMove = enemyState;
            int myMove = myState;
            int distance = getDistance();
            int distOffset = distance - centerOffset;

            // generic actions
            weights[idleMove] += distance >>> 8;
            weights[hitstunMove] += distance >>> 8;

            // aggression shifts weight between punch/kick and sweep/high kick
            weights[grabMove] += (aggression - 8) * (distance >>> 6) + (distOffset >> 2);
            // With aggression 10 and distance 0x4000, grabMove and kickMove gain 2 * 0x100 = 512
            // plus distOffset / 4.
            weights[kickMove] += (aggression - 8) * (distance >>> 6) + (distOffset >> 2);
            // With the same numbers, knockdownMove and wakeUpMove change by -2 * (0x300 - 0x40) =
            // -1408 minus distOffset / 4.
            weights[knockdownMove] += (8 - aggression) * (0x300 - (distance >>> 8)) - (distOffset >> 2);
            weights[wakeUpMove] += (8 - aggression) * (0x300 - (distance >>> 8)) - (distOffset >> 2);

            // damp the group opposite to the own current move
            if (myMove == grabMove || myMove == kickMove) {
              // Each weight is shifted by a quarter of itself: 40 becomes 40 >> 10 = 0. Java uses
              // only the low five bits of an int shift count, so 128 (count 32) stays 128.
              weights[knockdownMove] >>= weights[knockdownMove] >> 2;
              weights[wakeUpMove] >>= weights[wakeUpMove] >> 2;
            }
            else if (myMove == knockdownMove || myMove == wakeUpMove) {
              weights[grabMove] >>= weights[grabMove] >> 2;
              weights[kickMove] >>= weights[kickMove] >> 2;
            }

            // Zero while posX is below 0x8000; at posX 0x10000 it is 256 * 2 = 512, added to grab
            // and kick and taken from knockdown and wake-up.
            int attackMod = (getPosX() >> 8) * ((getPosX() >> 8) >> 7);
            weights[grabMove] += attackMod;
            weights[knockdownMove] -= attackMod;
            weights[kickMove] += attackMod;
            weights[wakeUpMove] -= attackMod;

            // opponent uses a finishing or holdingBack move
            if (enemyMove == standMove || enemyMove == dashMove) {
              // blockMove weight is multiplied by 16.
              weights[grabMove] += distance;
              weights[blockMove] <<= 4;

              if (holdingBack) {
                // breaking out of the labelled try skips the draw and keeps this move for the key
                // step.
                selectedAction = findCounterMove(8);
                break decision;
              }
            }
            else {
              // opponent attacks: favour punch and kick
              if (enemyMove == walkBackMove) {
                weights[grabMove] += 1024 + (distance >>> 5);
                weights[kickMove] += 512 + (distance >>> 4);

                if (!holdingBack) {
                  weights[walkForwardMove] += 512;
                }
              }
              else if (!holdingBack) {
                weights[walkForwardMove] += 64;
              }

              // opponent uses a special move
              if (enemyMove == guardMove) {
                weights[grabMove] += 512 + (distance >>> 4);
                weights[kickMove] += 1024 + (distance >>> 5);

                if (holdingBack) {
                  weights[standGuardMove] += 1024;
                }
              }
              else if (holdingBack) {
                weights[standGuardMove] += 128;
              }

              // follow the opponent's guard state
              if (getOpponent().holdingBack && !holdingBack) {
                weights[walkForwardMove] += 256;
              }
              if (!getOpponent().holdingBack && holdingBack) {
                weights[standGuardMove] += 256;
              }

              int opponentAction;
              // opponentAction is 1 when the enemy's current move has a positive rate.
              if ((opponentAction = getOpponent().getMoveAttribute(enemyMove, 2) > 0 ? 1 : 0) != 0) {
                // pushTime is the enemy move's attribute 1 minus the opponent's current index;
                // pushDist is this player's offset past targetX, signed by facing.
                int pushTime = getOpponent().getMoveAttribute(enemyMove, 1) - getOpponent().getIndex();
                int pushDist = facing * (getPosX() - targetX);

                if (pushTime >= 0) {
                  weights[guardMove] += level << 8;

                  // punishment against attacks
                  if (pushDist < 0) {
                    // A zero weight drops the move from the draw, since only positive weights are
                    // summed.
                    weights[grabMove] = 0;
                    weights[kickMove] = 0;
                  }
                  else if (pushDist < (pushTime - 2) << 10) {
                    weights[knockdownMove] += level << 8;
                    weights[wakeUpMove] += level << 8;
                  }
                  else if (pushDist < (pushTime - 2) << 11) {
                    weights[fallMove] = level << 8;
                    weights[throwMove] = level << 8;
                  }
                  else {
                    weights[walkBackMove] += level << 8;
                    weights[guardMove] += level << 13;

                    int specType;
                    if ((specType = getOpponent().getMoveAttribute(enemyMove, 7)) == 1 && !holdingBack) {
                      weights[walkForwardMove] += level << 17;

                      weights[walkBackMove] = 0;
                      // counterMove is used as an index only when it falls inside weights.
                      if (pushTime < 7 && counterMove >= 0 && counterMove < weights.length) {
                        weights[counterMove] += level << 15;
                      }
                    }

                    if (specType == 2 && holdingBack) {
                      weights[standGuardMove] += level << 12;
                      weights[guardMove] = 0;
                    }

                    if (specType == 3 && holdingBack && distance < 10) {
                      weights[crouchBlockMove] += level << 10;
                      weights[crouchMove] += level << 10;
                      weights[guardMove] = 0;
                    }
                  }
                }
              }
              else {
                if (holdingBack) {
                  // Level 2 gives 16384 - 2048 * distance, which is positive only while distance
                  // is below 8.
                  weights[crouchBlockMove] += (level << 13) - (distance << 11);
                  weights[crouchMove] += (level << 13) - (distance << 11);
                }
              }

              // update action rates
              for (int i = blockMove; i < weights.length; ++i) {
                // Only positive weights are adjusted, so moves zeroed above stay out of the draw.
                if (weights[i] > 0) {
                  int deltaDist;
                  // Moves that fall short lose the excess divided by 16. Moves that reach get
                  // deltaDist >> 6, which is zero or negative.
                  if ((deltaDist = distance - (getMoveAttribute(i, 3) + getMoveAttribute(i, 4))) > 0) {
                    weights[i] -= deltaDist >> 0x4;
                  }
                  else {
                    weights[i] += deltaDist >> 0x6;
                  }

                  // reward counter-attack
                  if (enemyMove == walkBackMove && getMoveAttribute(i, 12) != 0) {
                    // Weight is multiplied by 16.
                    weights[i] <<= 4;
                  }
                  else if (opponentAction != 0) {
                    if (getMoveAttribute(i, 4) > 0) {
                      // Weight is divided by 16.
                      weights[i] >>= 4;
                    }
                  }

                  if (getMoveAttribute(i, 7) == 1) {
                    weights[i] <<= 4;
                  }

                  // add base action rate
                  weights[i] += minActionRate;
                }
              }
            }

            // Starting at 1 keeps the remainder divisor nonzero even when no move qualifies.
            weightSum = 1;
            int defenceMatch = holdingBack ? 1 : 0;
            for (int i = 0; i < weights.length; ++i) {
              // Only moves whose group matches the current holdingBack flag take part in the draw.
              if (weights[i] > 0 && getMoveAttribute(i, 80) == defenceMatch) {
                weightSum += weights[i];
              }
            }

            int weightRate = 0;
            int selectedWeightRate = weightSum > 0 ? randomValue % weightSum : 0;
            // Picks the first group-matching move whose running total reaches the drawn value.
            // With weights 10, 0, 30 and draw 25, the totals are 10, 10, 40, so the third move
            // wins. Since weightSum is the total plus one, the largest draw equals the total.
            for (int i = 0; i < weights.length; ++i) {
              if (getMoveAttribute(i, 80) == defenceMatch) {
                if (weights[i] > 0) {
                  weightRate += weights[i];
                }

                if (selectedWeightRate <= weightRate) {
                  selectedAction = i;
                  break;
                }
              }
            }

            // The low clock bits replace the drawn move about one time in four here, and about
            // half the time for standMove and idleMove below.
            if (selectedAction == grabMove  && (System.currentTimeMillis() & 0x3) == 0) {
              selectedAction = findMove(34);
            }
            if (selectedAction == kickMove && (System.currentTimeMillis() & 0x3) == 0) {
              selectedAction = findCounterMove(34);
            }

            if (myMove == standMove) {
              selectedAction = (System.currentTimeMillis() & 0x1) == 0 ? findMove(6) : findMove(5);
            }

            if (selectedAction == idleMove && !holdingBack && (System.currentTimeMillis() & 0x1) == 0) {
              selectedAction = walkForwardMove;
            }
            if (selectedAction == hitstunMove && holdingBack) {
              selectedAction = standGuardMove;
            }

            // Choosing guard or block toggles the holdingBack flag, which chooses the move group for
            // the next draw.
            if (selectedAction == walkForwardMove && !holdingBack) {
              holdingBack = true;
            }
            if (selectedAction == standGuardMove && holdingBack) {
              holdingBack = false;
            }
          }
          catch (Exception ex) {
            // An exception here leaves selectedAction as it stood when the exception was thrown.
            ex.printStackTrace();
          }

          // Key code of the chosen move, sent later once nextKeyTime is reached.
          pendingAction = getMoveAttribute(selectedAction, 0);

          // count the key nibbles of the move
          int nibbleSum;
          int nibbleCount = 0;
          // nibbleCount ends one below the number of nonzero-led nibbles; 0x352 gives 2, so the
          // delay is (randomValue * 2) % keypressTime.
          for (nibbleSum = pendingAction; nibbleSum != 0; nibbleSum >>= 4) {
            nibbleCount++;
          }
          nibbleCount--;

          keypressDelay = (randomValue * nibbleCount) % keypressTime;
          nextKeyTime = now + keypressDelay;

          if (selectedAction == idleMove) {
            // An idle choice waits half of actionTime, for example 7500 ms at level 4.
            nextActionTime = now + (actionTime >> 1);
          }
          // Clearing the key means nothing is sent between the decision and nextKeyTime.
          currentAction = 0;
          movementKey = 0;
        }

        if (selectedAction != 0 && now >= nextKeyTime) {
          movementKey = currentAction = pendingAction;

          if (selectedAction == grabMove || selectedAction == knockdownMove || selectedAction == launchMove
          ||   selectedAction == fallMove || selectedAction == walkBackMove || selectedAction == specialMove
          ||   selectedAction == guardMove || selectedAction == walkForwardMove || selectedAction == standGuardMove) {
            // These moves keep only the low key nibble, and a new decision is due at once.
            currentAction &= 0xF;
            nextActionTime = now;

            selectedAction = 0;
          }
          else if (isIdle()) {
            currentAction = 0;
            // Once idle, the key is released and the next decision waits a random time below
            // actionTime.
            nextActionTime = now + (randomValue % actionTime);

            // abort move, when distance is too high
            if (getMoveAttribute(selectedAction, 12) != 0) {
              // Moves with attribute 12 set are dropped, and the decision reopens, when the
              // distance exceeds their attribute 3.
              if (getDistance() > getMoveAttribute(selectedAction, 3)) {
                movementKey = currentAction = 0;
                nextActionTime = now;
              }

              selectedAction = 0;
            }
          }
          else {
            // Otherwise the key is released and a new decision is due at once.
            movementKey = currentAction = 0;
            nextActionTime = now;
            selectedAction = 0;
          }
        }
      }

      super.update(movementKey);

      // drop the planned action when the state changed otherwise
      if (getCurrentIndex() != lastAction && getCurrentIndex() != idleMove && getCurrentIndex() != highPunchMove) {
        selectedAction = 0;
      }

      lastInput = enemyState;
      lastAction = myState;
    }
    else {
      // At level 0 or below, only standMove gets a key; every other state advances with no input.
      if (getCurrentIndex() == standMove) {
        super.update(4);
      }
      else {
        super.advance();
      }
    }
  }

  /**
   * Returns false, whereas KeyboardPlayer returns true.
   */
  public final boolean canAct() {
    return false;
  }

}
