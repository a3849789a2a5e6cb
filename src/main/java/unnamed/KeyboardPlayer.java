package unnamed;

/**
 * Maps device key codes to move inputs; left and right swap with the facing.
 */
public final class KeyboardPlayer extends Player {

  private int mode;

  public KeyboardPlayer(int id, String nameRef, int facing) {
    // Facing is always 1; the facing argument and name are ignored.
    super(id, null, 1);

    // Mode is fixed at 1 here, so the mode 0 mapping is never selected.
    mode = 1;
  }

  public final boolean canAct() {
    return true;
  }

  public final void update(int systemKey) {
    if (mode == 0) {
      switch (systemKey) {
        case 1: {
          super.update(5);
        }
        break;
        case 2: {
          // Direction key is mirrored by facing so it always means toward or away from the opponent.
          if (facing == 1) {
            super.update(3);
          } else {
            super.update(2);
          }
        }
        break;
        case 5: {
          if (facing == 1) {
            super.update(2);
          } else {
            super.update(3);
          }
        }
        break;
        case 6: {
          super.update(4);
        }
        break;
        case 8: {
          super.update(6);
        }
        break;
        case 51: {
          super.update(7);
        }
        break;
        default: {
          super.advance();
        }
      }
    }
    else if (mode == 1) {
      switch (systemKey) {
        case 1: {
          super.update(7);
        }
        break;
        case 2: {
          if (facing == 1) {
            super.update(3);
          } else {
            super.update(2);
          }
        }
        break;
        case 5: {
          if (facing == 1) {
            super.update(2);
          } else {
            super.update(3);
          }
        }
        break;
        case 6: {
          super.update(8);
        }
        break;
        case 8: {
          super.update(4);
        }
        break;
        // Two key codes share each input so either key triggers the same move.
        case 49: {
          super.update(5);
        }
        break;
        case 51: {
          super.update(5);
        }
        break;
        case 55: {
          super.update(6);
        }
        break;
        case 57: {
          super.update(6);
        }
        break;
        // Any unmapped code, including no key, advances the player with no input.
        default: {
          super.advance();
        }
      }
    }
  }
}
