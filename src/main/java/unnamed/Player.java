/*
 * Loads one fighting character's moves, palettes and sprite offsets from resource files, runs a
 * per-frame state machine over those moves, and draws the current frame. loadCharacter fills
 * moveTable, moveData and moveSpeeds through loadMove, then resolves named move indexes by their
 * nibble-packed input codes with findMove and findCounterMove. Each update or advance goes through
 * processInput, which applies the move's motion, ends or chains moves, builds input combos and
 * starts follow-up moves on the opponent through tryChainMove. Both players read and write each
 * other's facing, position and move through the opponent field, and share
 * GameEngine.resetPositions. paint decodes run-length frames into one static pixel buffer and
 * draws a body layer and an optional second layer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Player extends HistoryBuffer {
	/**
	 * Move codes are packed from four 4-bit nibbles
	 */

	private static final int
			CODE_0000 = packMoveCode(0, 0, 0, 0),
			CODE_0001 = packMoveCode(0, 0, 0, 1),
			CODE_0010 = packMoveCode(0, 0, 1, 0),
			CODE_0011 = packMoveCode(0, 0, 1, 1),
			CODE_0100 = packMoveCode(0, 1, 0, 0),
			CODE_0101 = packMoveCode(0, 1, 0, 1),
			CODE_0110 = packMoveCode(0, 1, 1, 0),
			CODE_0111 = packMoveCode(0, 1, 1, 1),
			CODE_5558 = packMoveCode(5, 5, 5, 8);

	/**
	 * Codes in the same nibble packing, read as hex digits: 0x0865 is the presses 8, 6, 5. The
	 * block comments give the array index of each row's first entry.
	 */
	public static final int[] SEQUENCE = {
		/*  0 */	0x0002, 0x0003,
		/*  2 */	0x0007, 0x0077, 0x0037, 0x0027,
		/*  6 */	0x0005, 0x0006, 0x0004, 0x0008,
		/* 10 */	0x0005, 0x0006, 0x0022, 0x0033, 0x0036, 0x0055, 0x0056,
		/* 17 */	0x0586, 0x0552, 0x0555, 0x0556,
		/* 21 */	0x5556, 0x5552, 0x5526, 0x5553,
		/* 25 */	0x0066, 0x0035, 0x0355, 0x0042, 0x0045, 0x0064, 0x0052, 0x0025, 
		/* 33 */	0x0256, 0x0086,
		/* 35 */	0x0865, 0x0863, 0x0866,
		/* 38 */	0x0026, 0x0322, 0x0446, 0x0466, 0x0225, 0x0285,
		/* 44 */	0x0825, 0x2255, 0x0226, 0x0266, 0x2666, 0x2266,
		/* 50 */	0x0663, 0x0422, 0x0425, 0x0463, 0x8266, 0x0465,
		/* 56 */	0x0432, 0x0085, 0x0826, 0x0054, 0x0325, 0x0564, 0x2256, 0x3825
	};

	/**
	 * Indexes into the move tables, set in loadCharacter by code lookup. -1 means no code matched
	 * or the move belongs to another playerIndex; playMove ignores -1 and getMoveAttribute returns
	 * 0 for it.
	 */
	public int idleMove;
	public int blockMove;
	public int crouchMove;
	public int dashMove;
	public int standMove;
	public int throwMove;
	public int jumpMove;
	public int highPunchMove;
	public int lowPunchMove;
	public int neutralMove;
	public int grabMove;
	private int jumpKickMove;
	private int specialStartMove;
	private int throwTechMove;
	public int walkBackMove;
	public int walkForwardMove;
	private int throwHoldMove;
	private int throwAirMove;
	public int guardMove;
	public int hitstunMove;
	public int kickMove;
	public int highKickMove;
	public int lowKickMove;
	public int crouchGuardMove;
	public int crouchBlockMove;
	public int standGuardMove;
	public int fallMove;
	private int grabEscapeMove;
	public int specialMove;
	private int recoverMove;
	private int backflipMove;
	public int counterMove;
	private int sweepMove;
	private int sweepChainMove;
	private int throwEscapeMove;
	private int throwEscapeChainMove;
	private int leapMove;
	private int leapChainMove;
	private int diveMove;
	private int diveChainMove;
	private int rushMove;
	private int rushChainMove;
	public int launchMove;
	public int knockdownMove;
	public int wakeUpMove;

	/**
	 * facingSign is 1 when facing is 1 and -1 otherwise; it scales horizontal motion and picks the
	 * mirrored path in paint. Several moves swap facing with the opponent or flip facingSign, so
	 * the two can disagree until an input snaps facingSign back.
	 */
	public int facing;
	public int facingSign;
	private int playerIndex;

	/**
	 * Offset pairs from the per-player head file, used by paint for the layer drawn from
	 * counterFrames.
	 */
	private HistoryBuffer spriteBase;
	private Player opponent;
	/**
	 * Set on the opponent to the player that started a follow-up on it; paint then copies that
	 * player's count so both animate in step.
	 */
	private HistoryBuffer pendingTarget;

	/**
	 * Per move, either the frame values passed to setValues or a chain: entry 0 is -1, then the
	 * codes of its parts. null means this playerIndex lacks the move.
	 */
	private int[][] moveTable;
	/**
	 * Per move, motion steps already shifted left by 8: two per frame for speed types 1 and 2,
	 * four (x, y per tick) for type 3, null otherwise.
	 */
	private int[][] moveSpeeds;
	private int[][] moveData;
	/**
	 * Chain being played, with chainIndex its current entry; null when no chain runs.
	 */
	private int[] moveChain;

	/**
	 * Up to four slots of run-length frames with width/height pairs, chosen by frame value divided
	 * by GameEngine.getChunkSize().
	 */
	private byte[][][] spriteFrames;
	private byte[][] spriteSizes;
	private int[] paletteActive;
	private int[] paletteA;
	private int[] paletteB;
	private byte[][] counterFrames;
	private byte[] counterSizes;
	private int[] headPalette;

	/**
	 * Presses of the open combo, one nibble each with the newest lowest.
	 */
	private int comboState;
	private int speed;
	private int lastInput;
	private int pushback;
	private int comboTimer;

	private int currentMove;
	private int chainIndex;
	/**
	 * Frames after a move ends during which a quick attack can start; counted down once per
	 * processInput.
	 */
	private int actionTimer;
	private int health;
	private int roundsWon;
	/**
	 * Calls with input 7 still to swallow after 7 cleared holdingBack.
	 */
	private int blockFrames;
	private boolean counterReady;
	public boolean holdingBack;

	private long lastMoveTime = 0;

	/**
	 * The holdingBack value last acted on; a mismatch plays walkForwardMove or standGuardMove and
	 * then copies holdingBack in.
	 */
	private boolean blockHeld;
	private boolean crouchHeld;

	/**
	 * Single 60*60 output buffer shared by every Player through decodeFrame.
	 */
	private static int[] decodeBuffer = new int[60 * 60];

	/**
	 * loadMove reads from whatever stream loadCharacter last opened here.
	 */
	private static InputStream dataStream;
	private static Class resourceClass;

	/**
	 * resourceClass must be set before loadCharacter, which opens every resource through it.
	 */
	public Player(int i, String s, int j) {
		blockHeld = false;
		crouchHeld = false;
		resourceClass = getClass();
		loadCharacter(i, s, j);
	}
	/**
	 * Exceptions in either load block are printed and the method goes on. The lookups come last
	 * because findMove scans the loaded moveData.
	 */
	public final void loadCharacter(int p, String s, int d) {
		Player self = this;
		System.out.println("init player");
		playerIndex = p;
		facing = d;
		if (facing == 1) {
			facingSign = 1;
		} else {
			facingSign = -1;
		}
		// One count byte, then that many records; record k always fills slot k, kept or not.
		dataStream = resourceClass.getResourceAsStream("/vfm_moves.dat");
		int count = 0;
		try {
			count = dataStream.read();
			System.out.println("Number of moves: " + count);
			moveData = new int[count][];
			moveTable = new int[count][];
			moveSpeeds = new int[count][];
			for (int k = 0; k < count; k++) {
				self.loadMove(k);
			}
			dataStream.close();
		} catch (Exception ex) {
			Exception err = ex;
			ex.printStackTrace();
		}

		try {
			byte[] palData = new byte[3 * 48];
			
			dataStream = resourceClass.getResourceAsStream("/vfm_palsbody.dat");
			// Each body palette is 48 colours of 3 bytes (144 bytes); player p's first block
			// starts at p*144.
			dataStream.skip(p * 3 * 48);
			new DataInputStream(dataStream).readFully(palData);

			paletteA = new int[48];
			// Entry 0 is 0, an ARGB value with zero alpha; the rest get full alpha.
			paletteA[0] = 0;
			for (int i = 1; i < 48; i++)
				paletteA[i] = 0xff000000
								| ((palData[i * 3] & 0xff) << 16)
								| ((palData[i * 3 + 1] & 0xff) << 8)
								| (palData[i * 3 + 2] & 0xff);

			// After block p the stream is at (p+1)*144, so skipping seven blocks reads block p+8:
			// for p = 2, bytes 288 and 1440.
			dataStream.skip(7 * 3 * 48);
			new DataInputStream(dataStream).readFully(palData);
			dataStream.close();

			paletteB = new int[48];
			paletteB[0] = 0;
			for (int i = 1; i < 48; i++)
				paletteB[i] = 0xff000000
								| ((palData[i * 3] & 0xff) << 16)
								| ((palData[i * 3 + 1] & 0xff) << 8)
								| (palData[i * 3 + 2] & 0xff);

			byte[] headPal = new byte[48];
			dataStream = resourceClass.getResourceAsStream("/vfm_palsheads.dat");
			dataStream.skip(p * 48);
			new DataInputStream(dataStream).readFully(headPal);
			dataStream.close();

			headPalette = new int[16];
			headPalette[0] = 0;
			for (int j = 1; j < 16; j++)
				headPalette[j] = 0xff000000
									| ((headPal[j * 3] & 0xff) << 16)
									| ((headPal[j * 3 + 1] & 0xff) << 8)
									| (headPal[j * 3 + 2] & 0xff);

			// 604 byte pairs, each stored minus 128 so 0..255 becomes -128..127; the head file
			// holds 1208 bytes (604 pairs) per player.
			super.setCapacity(604);
			spriteBase = new HistoryBuffer(604);
			dataStream = resourceClass.getResourceAsStream("/vfm_refsbody.dat");
			for (int i = 0; i < getCapacity(); i++)
				store(i, (byte) (dataStream.read() - 128),
							(byte) (dataStream.read() - 128));

			dataStream.close();
			dataStream = resourceClass.getResourceAsStream("/vfm_refsheads.dat");
			dataStream.skip(p * 1208);
			for (int i = 0; i < getCapacity(); i++)
				spriteBase.store(i, (byte) (dataStream.read() - 128),
									(byte) (dataStream.read() - 128));

			dataStream.close();
		} catch (Exception ex) {
			Exception err = ex;
			ex.printStackTrace();
		}
		paletteActive = paletteA;
		// Plain numbers below are codes too: 4 is 0x4, 53 is 0x35, 805 is 0x325, 1280 is 0x500.
		idleMove = findMove(CODE_0000);
		blockMove = findMove(CODE_0001);
		crouchMove = findMove(CODE_0010);
		dashMove = findMove(CODE_0011);
		standMove = findMove(CODE_0100);
		throwMove = findMove(CODE_0101);
		jumpMove = findMove(CODE_0110);
		neutralMove = findMove(CODE_0111);
		walkBackMove = findMove(4);
		highPunchMove = findMove(2);
		lowPunchMove = findMove(3);
		throwTechMove = findMove(119);
		specialMove = findMove(7);
		throwHoldMove = findMove(39);
		throwAirMove = findMove(55);
		launchMove = findMove(34);
		knockdownMove = findMove(51);
		grabMove = findMove(5);
		grabEscapeMove = findMove(6);
		jumpKickMove = findMove(packMoveCode(5, 1, 0, 1));
		specialStartMove = findMove(packMoveCode(1, 0, 0, 0));
		walkForwardMove = findMove(packMoveCode(8, 0, 0, 0));
		// findCounterMove matches only moves with attribute 80 set outside a chain, so the same
		// code 0x8000 gives walkForwardMove above and standGuardMove here.
		standGuardMove = findCounterMove(packMoveCode(8, 0, 0, 0));
		hitstunMove = findCounterMove(CODE_0000);
		guardMove = findCounterMove(4);
		crouchGuardMove = findCounterMove(CODE_0001);
		crouchBlockMove = findCounterMove(CODE_0010);
		kickMove = findCounterMove(5);
		fallMove = findCounterMove(6);
		highKickMove = findCounterMove(2);
		lowKickMove = findCounterMove(3);
		wakeUpMove = findCounterMove(51);
		recoverMove = findMove(0x03232546);
		// Character-limited moves are -1 for all other playerIndex values; codes 53 and 84 serve a
		// different move per character.
		backflipMove = p != 1 ? -1 : findMove(53);
		sweepMove = p != 5 ? -1 : findMove(53);
		// Each follow-up is taken to be the move stored right after its starter.
		sweepChainMove = (sweepMove != -1) ? (sweepMove+1) : -1;
		throwEscapeMove = (p != 1 ? -1 : findMove(805));
		throwEscapeChainMove = (throwEscapeMove != -1) ?  (throwEscapeMove + 1) : -1;
		leapMove = (p != 3 ? -1 : findMove(84));
		leapChainMove = (leapMove != -1) ? (leapMove+1) : -1;
		diveMove = (p != 7 ? -1 : findMove(84));
		diveChainMove = (diveMove != -1) ? (diveMove +1) : -1;
		rushMove = (p != 6 ? -1 : findMove(84));
		rushChainMove = (rushMove != -1) ? rushMove +1 : -1;
		counterMove = (p != 0 ? -1 : findMove(53));
	}

	public void reset() {
		playMove(idleMove, true);
		speed = 1;
		lastInput = 0;
		comboState = 0;
		chainIndex = 0;
		moveChain = null;
		holdingBack = false;
	}

	public void advance() {
		processInput(0);
	}

	public void update(int input) {
		processInput(input);
	}

	/**
	 * Order each call: input filtering, then either the running move's motion and end handling or
	 * the resting checks, then timers, advance(speed), combo lookup and the pull back to y 0.
	 */
	private void processInput(int input) {
		if (currentMove == neutralMove) {
			input = 0;
		}

		// While GameEngine.resetPositions is set, an input snaps facingSign to facing, except in
		// throw moves and standMove.
		if (input != 0) {
			if (!isThrowMove(currentMove) && GameEngine.resetPositions && currentMove != standMove) {
				facingSign = facing;
			}
		}

		// Input 7 while holdingBack clears it and swallows this and the next four calls of 7
		// (blockFrames 4, 3, 2, 1, 0); any other input resets the count.
		if (input == 7) {
			if (holdingBack) {
				holdingBack = false;
				blockFrames = 5;
			}
			if (blockFrames > 0) {
				input = 0;
				blockFrames--;
			}
		} else {
			blockFrames = 0;
		}
		// crouchHeld remembers whether the previous call had 8, so holdingBack toggles once per
		// run of 8.
		if (input == 8) {
			if (!crouchHeld)
				holdingBack = !holdingBack;

			crouchHeld = true;
		} else {
			crouchHeld = false;
		}

		if (currentMove != idleMove && currentMove != hitstunMove) {
			// Holding 4 at attribute 1's frame of walkBackMove or guardMove, with count equal to
			// speed, returns before motion, timers and advance, freezing the pose.
			if (input == 4 && (
				  (currentMove == walkBackMove && getIndex() == getMoveAttribute(walkBackMove, 1)) || 
				  (currentMove == guardMove && getIndex() == getMoveAttribute(guardMove, 1))) &&
				  getCount() == speed) {
				return;
			}
			int tmp;
			// Hard-coded move indexes for playerIndex 3, 5 and 6 swap facing with the opponent at
			// count 0 of one frame.
			if ((getIndex() == 8) && (currentMove == 103) && (playerIndex == 3) && getCount() == 0) {
				tmp = opponent.facing;
				opponent.facing = facing;
				facing = tmp;
				facingSign = -facingSign;
			} else if ((getIndex() == 9) && (currentMove == 121) && (playerIndex == 5) && getCount() == 0) {
				tmp = opponent.facing;
				opponent.facing = facing;
				facing = tmp;
				facingSign = -facingSign;
			} else if ((getIndex() == 9) && (currentMove == 90) && (playerIndex == 6) && getCount() == 0) {
				tmp = opponent.facing;
				opponent.facing = facing;
				facing = tmp;
				facingSign = -facingSign;
			}
			// Attribute 10 is the speed type. Type 1 and 2 read two entries per frame by count;
			// with speed above 1 the count and the step are divided by speed, e.g. speed 2, frame
			// 3, count 1 reads entry 6 and moves half of it.
			switch (getMoveAttribute(currentMove, 10)) {
			case 1: // '\001'
				if (speed <= 1) {
					move(moveSpeeds[currentMove][(getIndex() << 1) + getCount()] * facingSign, 0);
				} else {
					move(((moveSpeeds[currentMove][(getIndex() << 1) + getCount() / speed] / speed) * facingSign), 0);
				}
				break;

			case 2: // '\002'
				if (speed <= 1) {
					move(0, moveSpeeds[currentMove][(getIndex() << 1) + getCount()]);
				} else {
					move(0, moveSpeeds[currentMove][(getIndex() << 1) + getCount() / speed] / speed);
				}
				break;

			// Four entries per frame: x at frame*4 + count*2, y right after; only x is flipped by
			// facingSign.
			case 3: // '\003'
				if (speed <= 1) {
					move(moveSpeeds[currentMove][(getIndex() << 2) + (getCount() << 1)] * facingSign,
								moveSpeeds[currentMove][(getIndex() << 2) + (getCount() << 1) + 1]);
				} else {
					move((moveSpeeds[currentMove][(getIndex() << 2) + (getCount() << 1) / speed] / speed) * facingSign,
								moveSpeeds[currentMove][(getIndex() << 2) + (getCount() << 1) + 1]);
				}
				break;
			}
			// A punch or kick ends as soon as its input stops.
			if ((currentMove == highPunchMove && input != 2)
					|| (currentMove == lowPunchMove && input != 3)
					|| (currentMove == highKickMove && input != 2)
					|| (currentMove == lowKickMove && input != 3)) {
				lastInput = 0;
				// Resting choice used throughout: if holdingBack equals blockHeld, hitstunMove
				// when holding back else idleMove; otherwise walkForwardMove or standGuardMove
				// plays and blockHeld catches up.
				if (blockHeld == holdingBack) {
					if (holdingBack) {
						playMove(hitstunMove, true);
					} else {
						playMove(idleMove, true);
					}
				} else {
					if (holdingBack) {
						playMove(walkForwardMove, true);
					} else {
						playMove(standGuardMove, true);
					}
					blockHeld = holdingBack;
				}
			}
			// standMove: once actionTimer ends, input plays the move coded (input << 8) | 16, e.g.
			// 2 gives 0x0210. After more than 1000 ms in standMove input is ignored and throwMove
			// plays if health is positive.
			if (currentMove == standMove) {
				boolean defy = System.currentTimeMillis() - lastMoveTime > 1000;
				if ((input != 0 && actionTimer <= 0) || defy) {
					int i = findMove((input << 8) | 16);
					if (i != -1 && defy == false) {
						playMove(i, true);
					} else if (health > 0) {
						playMove(throwMove, true);
					}
				}
			} else if (isFull()) {
				// A finished chain part hands over to the next one; after the last part moveChain
				// becomes null and the end-of-move steps run.
				if (moveChain != null) {
					if (chainIndex < moveChain.length - 1) {
						chainIndex++;
						playMove(findMove(moveChain[chainIndex]), false);
					} else {
						moveChain = null;
					}
				}
				if (moveChain == null) {
					// crouchMove hands over at attribute 1's frame with count set to speed, the
					// state the input-4 freeze checks for.
					if (currentMove == crouchMove) {
						if (holdingBack) {
							playMove(guardMove, true);
							setIndex(getMoveAttribute(guardMove, 1));
							resetCount(speed);
							return;
						} else {
							playMove(walkBackMove, true);
							setIndex(getMoveAttribute(walkBackMove, 1));
							resetCount(speed);
							return;
						}
					}
					// actionTimer after a move: 0 for the listed moves, 3 after blockMove or
					// crouchGuardMove, 5 otherwise, 8 after a landed hit; frame value 65 below can
					// raise it to 15.
					if (currentMove == walkBackMove || currentMove == guardMove || currentMove == throwMove || currentMove == launchMove || currentMove == knockdownMove || currentMove == walkForwardMove || currentMove == standGuardMove) {
						lastInput = 0;
						actionTimer = 0;
					} else if (currentMove == blockMove || currentMove == crouchGuardMove) {
						actionTimer = 3;
					} else {
						actionTimer = 5;
					}
					if (counterReady) {
						actionTimer = 8;
						counterReady = false;
					}
					if (getValues()[getIndex()] == 65) {
						if (currentMove != specialStartMove) {
							actionTimer = 15;
						}
						playMove(standMove, true);
						lastMoveTime = System.currentTimeMillis();
						pendingTarget = null;
					} else if (currentMove == neutralMove) {
						// neutralMove loops by stepping its frame index back three.
						setIndex(getIndex() - 3);
					} else if (currentMove != jumpMove) {
						int i;
						// Attribute 82 makes a move set the guard side on finish: attribute 81 of
						// 0 clears holdingBack and blockHeld, 1 sets both.
						if (getMoveAttribute(currentMove, 82) == 1) {
							if ((i = getMoveAttribute(currentMove, 81)) == 0 && holdingBack) {
								blockHeld = false;
								holdingBack = false;
							} else if (i == 1 && !holdingBack) {
								blockHeld = true;
								holdingBack = true;
							}
						}
						if (currentMove == backflipMove) {
							GameEngine.resetPositions = true;
							setPosition(getPosX() + (facingSign * 5600), getPosY());
							facingSign = -facingSign;
						}
						if (currentMove == sweepMove) {
							setPosition(getPosX() + (facingSign * 7000), getPosY());
							/*Swap facings*/
							tmp = opponent.facing;
							opponent.facing = facing;
							facing = tmp;
							facingSign = -facingSign;
						}
						if (currentMove == rushMove) {
							facing = opponent.facing;
							opponent.facingSign = -(opponent.facingSign);
							GameEngine.resetPositions = true;
						}
						if (currentMove == throwEscapeMove) {
							/*Swap facings*/
							tmp = opponent.facing;
							opponent.facing = facing;
							facing = tmp;
							facingSign = -facingSign;
							GameEngine.resetPositions = true;
						}
						if (currentMove == counterMove) {
							GameEngine.resetPositions = true;
						}
						// These compare against the opponent's follow-up indexes, which
						// opponent.tryChainMove(currentMove + 1) plays on this player; on finish
						// this player is moved by a fixed offset and enters standMove.
						if (currentMove == opponent.sweepChainMove) {
							setPosition(getPosX() + (facingSign * 17900), getPosY());
							GameEngine.resetPositions = true;
							playMove(standMove, true);
							lastMoveTime = System.currentTimeMillis();
						} else if (currentMove == opponent.throwEscapeChainMove) {
							setPosition(getPosX() - (facingSign * 12500), getPosY());
							playMove(standMove, true);
							lastMoveTime = System.currentTimeMillis();
							facingSign = -facingSign;
						} else if (currentMove == opponent.leapChainMove) {
							setPosition(getPosX() - (facingSign * 10000), getPosY());
							playMove(standMove, true);
							lastMoveTime = System.currentTimeMillis();
							GameEngine.resetPositions = true;
						} else if (currentMove == opponent.diveChainMove) {
							setPosition(getPosX() - (facingSign * 7500), getPosY());
							playMove(standMove, true);
							lastMoveTime = System.currentTimeMillis();
							GameEngine.resetPositions = true;
						} else if (currentMove == opponent.rushChainMove) {
							setPosition(getPosX() + (facingSign * 7500), getPosY());
							playMove(standMove, true);
							lastMoveTime = System.currentTimeMillis();
							GameEngine.resetPositions = true;
							facingSign = -facingSign;
						} else if (holdingBack == blockHeld) {
							if (holdingBack) {
								playMove(hitstunMove, true);
							} else {
								playMove(idleMove, true);
							}
						} else {
							if (holdingBack) {
								playMove(walkForwardMove, true);
							} else {
								playMove(standGuardMove, true);
							}
							blockHeld = holdingBack;
						}
					}
				}
			}
		} else {
			// Resting: switch guard side when there is no input, and let 2, 3 or 4 start their
			// single-press move while actionTimer runs.
			if ((holdingBack != blockHeld) && (input == 0)) {
				if (holdingBack) {
					playMove(walkForwardMove, true);
				} else {
					playMove(standGuardMove, true);
				}
				blockHeld = holdingBack;
			}
			// 65536 is 0x10000, so a fifth nibble restarts the combo.
			if (comboState >= 65536) {
				comboState = 0;
			}
			if (actionTimer > 0 && (input == 2 || input == 3 || input == 4)) {
				int i = 0;
				if (!holdingBack) {
					i = findMove(input);
				} else {
					i = findCounterMove(input);
				}
				playMove(i, true);
				lastInput = input;
				comboState = input;
			}
		}
		// When comboTimer is used up the combo drops, and chainIndex too unless a chain plays.
		if (actionTimer > 0) {
			actionTimer--;
		}
		if (comboTimer > 0) {
			comboTimer--;
		} else {
			comboState = 0;
			if (moveChain == null) {
				chainIndex = 0;
			}
		}
		// At health 0 this player enters dashMove unless already in standMove, dashMove or
		// jumpMove, or the opponent's move has attribute 12 set.
		if (health == 0 && currentMove != standMove && currentMove != dashMove && currentMove != jumpMove
				&& opponent.getMoveAttribute(opponent.currentMove, 12) == 0) {
			playMove(dashMove, true);
		} else {
			advance(speed);
		}
		// Combo input runs for moves with attribute 13 of 0, from a resting move once actionTimer
		// is 0 or while a combo is open, and only on a change of input.
		if (getMoveAttribute(currentMove, 13) == 0) {
			if (((currentMove == idleMove || currentMove == hitstunMove || currentMove == walkForwardMove 
					|| currentMove == standGuardMove) && actionTimer <= 0) || comboState != 0) {
				if (input != 0 && input != lastInput) {
					// Each press shifts in a nibble and gives 6 frames: 8, 6, 5 build 0x8, 0x86,
					// 0x865 (2149).
					comboState = comboState << 4 | input;
					comboTimer = 6;
					int i = 0;
					// Codes 0x865, 0x5558, 0x866 and 0x586 use findMove while holding back and
					// findCounterMove otherwise; every other code does the reverse.
					if (!holdingBack && comboState != 2149 && comboState != CODE_5558
							&& comboState != 2150 && comboState != 1414
							|| holdingBack && (comboState == 2149 || comboState == CODE_5558
							|| comboState == 2150 || comboState == 1414)) {
						i = findMove(comboState);
					} else {
						i = findCounterMove(comboState);
					}
					if (i == -1 && (currentMove == idleMove || currentMove == hitstunMove	|| currentMove == walkForwardMove || currentMove == standGuardMove) && actionTimer <= 0) {
						if (!holdingBack) {
							i = findMove(input);
						} else {
							i = findCounterMove(input);
						}
					}
					// Any press of 5 or more while the opponent is in standMove plays jumpKickMove
					// instead.
					if (opponent.currentMove == standMove && input >= 5) {
						playMove(jumpKickMove, true);
					} else {
						if (i != -1) {
							// The backflip needs the opponent in grabMove or grabEscapeMove before
							// attribute 1's frame and within attribute 3; it then puts the
							// opponent in dashMove 16 units behind along facingSign and swaps
							// facings, else idleMove plays.
							if (i == backflipMove) {
								if ((opponent.currentMove == grabEscapeMove || opponent.currentMove == grabMove)
									  && opponent.getMoveAttribute(opponent.currentMove, 1) > opponent.getIndex()
									  && getDistance() <= getMoveAttribute(backflipMove, 3)
									) {
									playMove(backflipMove, true);
									opponent.playMove(opponent.dashMove, true);
									opponent.facingSign = facingSign;
									opponent.setPosition(getPosX() - ( opponent.facingSign << 4), opponent.getPosY());
									GameEngine.resetPositions = false;
									/*Swap facings*/
									int tmp = facing;
									facing = opponent.facing;
									opponent.facing = tmp;
								} else {
									playMove(idleMove, true);
								}
							} else {
								playMove(i, true);
							}
							// A move with attribute 12 set needs the opponent within attribute 3
							// and accepting the follow-up (currentMove + 1, or its dashMove for
							// counterMove); otherwise it is cancelled to idleMove.
							if (getMoveAttribute(currentMove, 12) != 0) {
								if (getDistance() <= getMoveAttribute(currentMove, 3)
								    && 
								    ((currentMove != counterMove && opponent.tryChainMove(currentMove + 1)) 
								     || 
								     ((currentMove == counterMove) 
								      && opponent.tryChainMove(opponent.dashMove)))) {
									opponent.pendingTarget = this;
								} else {
									playMove(idleMove, true);
									comboState = 0;
								}
							}
							if(i == recoverMove) {
								if(opponent.recoverMove != -1) {
									opponent.playMove(opponent.recoverMove, true);
								}
							}
						}
					}
				}
				lastInput = input;
			}
		}
		// Above ground (y below 0) in dashMove or standMove, y rises by 64, 128, 256 and so on:
		// from -300 it goes -236, -108, then clamps to 0 and pushback resets.
		if ((currentMove == dashMove || currentMove == standMove) && getPosY() < 0) {
			if (pushback == 0) {
				pushback = 64;
			} else {
				pushback = pushback << 1;
			}
			int newY;
			if ((newY = getPosY() + pushback) >= 0) {
				pushback = (newY = 0);
			}
			setPosition(getPosX(), newY);
		} else {
			pushback = 0;
		}
		
		
	}

	public final int getMoveCount() {
		return moveData.length;
	}

	public final int getCurrentIndex() {
		return currentMove;
	}

	public final int getComboState() {
		return comboState;
	}

	/**
	 * Chain entries start with -1, so only single moves mark frame values.
	 */
	public final boolean[] getSeenMask() {
		boolean[] moves = new boolean[604];
		for (int i = 0; i < moveTable.length; i++) {
			if (moveTable[i] != null) {
				for (int j = 0; j < moveTable[i].length; j++) {
					int val = moveTable[i][j];
					if (val == -1)
						break; /*array terminator*/

					moves[val] = true;
				}
			}
		}
		return moves;
	}

	public final void loadRows(byte[][] frames, byte[] sizes, int index) {
		if (spriteFrames == null) {
			spriteFrames = new byte[4][][];
			spriteSizes = new byte[4][];
		}
		spriteFrames[index] = frames;
		spriteSizes[index] = sizes;
	}

	/**
	 * Second-layer frames, indexed by frame value and drawn with headPalette.
	 */
	public final void loadRows(byte[][] frames, byte[] sizes) {
		counterFrames = frames;
		counterSizes = sizes;
	}

	/**
	 * With spriteSizes null, paint returns without drawing.
	 */
	public final void releaseData() {
		spriteFrames = null;
		spriteSizes = null;
		counterFrames = null;
		counterSizes = null;
		System.gc();
	}

	public final void setSpeed(int val) {
		speed = val;
	}

	/**
	 * First argument is the highest nibble: (5, 5, 5, 8) gives 0x5558.
	 */
	private static final int packMoveCode(int i1, int i2, int i3, int i4) {
		int code = (i1 << 12) | (i2 << 8) | (i3 << 4) | i4;
		return code;
	}

	/**
	 * A single move becomes currentMove and its frames go to setValues; a chain is kept in
	 * moveChain and plays its part at chainIndex through a recursive call with ignoreChain false.
	 * Negative or absent moves are ignored.
	 */
	private final void playMove(int index, boolean ignoreChain) {
		
		if (index < 0 || moveTable[index] == null) {
			return;
		}
		if (canAct() && ignoreChain) {
			GameEngine.focusIndex = index;
		}
		if (moveTable[index][0] != -1) {
			currentMove = index;
			setValues(moveTable[index]);
		} else {
			moveChain = moveTable[index];
			// Entry 0 is the -1 marker; coming from idleMove or hitstunMove the step past it
			// happens below instead.
			if (chainIndex == 0 && currentMove != idleMove && currentMove != hitstunMove) {
				chainIndex++;
			}
			if (chainIndex < moveChain.length) {
				// From a resting move, or when the frame index is past the part's length, the
				// chain skips to the next part.
				if (currentMove == idleMove || currentMove == hitstunMove || getIndex() >= 
						moveTable[findMove(moveChain[chainIndex])].length) {
					chainIndex++;
					if (chainIndex < moveChain.length) {
						playMove(findMove(moveChain[chainIndex]), false);
					}
				} else {
					// Otherwise the part resumes at the old move's frame index and count, e.g.
					// frame 2 of walkBackMove into a 5-frame part resumes at frame 2.
					int backupIndex = getIndex();
					int backupCount = getCount();
					if (chainIndex < moveChain.length) {
						playMove(findMove(moveChain[chainIndex]), false);
					}
					setIndex(backupIndex);
					resetCount(backupCount);
				}
			}
		}
		// A started grabMove is replaced by the move with code 0x500.
		if (index == grabMove) {
			currentMove = findMove(1280);
			setValues(moveTable[currentMove]);
		}
	}

	public abstract boolean canAct();

	/**
	 * For playerIndex 1 and 5 four headPalette entries are rewritten in place on each switch.
	 */
	public final void setPalette(boolean p) {
		if (p) {
			paletteActive = paletteA;
			if (playerIndex == 1) {
				headPalette[10] = 0xff4141fe;
				headPalette[11] = 0xff2e2eb4;
				headPalette[12] = 0xff2929a3;
				headPalette[13] = 0xff3333ca;
			} else if (playerIndex == 5) {
				headPalette[4] = 0xff000049;
				headPalette[5] = 0xff000030;
				headPalette[6] = 0xff000054;
				headPalette[7] = 0xff16125a;
			}
		} else {
			paletteActive = paletteB;
			if (playerIndex == 1) {
				headPalette[10] = 0xfffb9696;
				headPalette[11] = 0xffe48383;
				headPalette[12] = 0xffcc7070;
				headPalette[13] = 0xfffb9696;
			} else if (playerIndex == 5) {
				headPalette[4] = 0xff101010;
				headPalette[5] = 0xff080808;
				headPalette[6] = 0xff171717;
				headPalette[7] = 0xff262626;
			}
		}
	}

	/**
	 * Fields 0 to 6 come from moveData, 7 is the flag byte's low two bits, 80, 82 and 81 its bits
	 * 4, 8 and 16, 8 says whether the move is a chain, and 10 to 79 are 2-bit fields; missing
	 * moves give 0.
	 */
	public final int getMoveAttribute(int move, int i1) {
		if (move == -1 || moveTable[move] == null) {
			return 0;
		}
		boolean isChain = moveTable[move][0] == -1;

		if (i1 == 8) {
			return isChain ? 1 : 0;
		}
		// For a chain, field 2 sums every part scaled by 11/16, rounded down per part: 16 and 32
		// give 11 + 22 = 33. Fields other than 0 and 8 come from the first part.
		if (isChain && i1 != 0) {
			int[] chain = moveTable[move];
			if (i1 == 2) {
				int sum = 0;
				for (int h = 1; h < chain.length; h++) {
					sum += getMoveAttribute(findMove(chain[h]), i1) * 11 >> 4;
				}

				return sum;
			}
			return getMoveAttribute(findMove(chain[1]), i1);
		}
		// Field 10+n is bits 2n and 2n+1 of moveData[6], packed in loadMove: 10 the speed type,
		// then recovery, guardPriority and looping.
		if (i1 > 9 && i1 < 80) {
			int i2 = i1 - 10;
			return (moveData[move][6] >>> 2 * i2) & 3;
		}

		if (move == grabMove && i1 == 3) {
			return moveData[findMove(1280)][3];
		}
		if (i1 == 7) {
			return moveData[move][7] & 3;
		}
		if (i1 == 80) {
			return (moveData[move][7] & 4) != 0 ? 1 : 0;
		}
		if (i1 == 82) {
			return (moveData[move][7] & 8) != 0 ? 1 : 0;
		}
		if (i1 == 81) {
			return (moveData[move][7] & 16) != 0 ? 1 : 0;
		}
		return moveData[move][i1];
	}

	/**
	 * Positive with the opponent ahead: x 1000, opponent 6000, facing 1 gives 5000.
	 */
	public final int getDistance() {
		return (opponent.getPosX() - getPosX()) * facing;
	}

	public final Player getOpponent() {
		return opponent;
	}

	public final void setOpponent(Player p) {
		opponent = p;
	}

	public final int getHealth() {
		return health;
	}

	/**
	 * Clamps to 0..68: -5 stores 0, 80 stores 68.
	 */
	public final void setHealth(int value) {
		if (value < 0) {
			health = 0;
		} else {
			if (value > 68) {
				health = 68;
			} else {
				health = value;
			}
		}
	}

	public final int getScore() {
		return roundsWon;
	}

	public final void setScore(int t) {
		roundsWon = t;
	}

	/**
	 * Checks only at count 0 of the move's attribute 1 frame. opponent.opponent is this player
	 * when both were linked with setOpponent.
	 */
	public final boolean landHit() {
		if (getIndex() == getMoveAttribute(currentMove, 1) && getCount() == 0) {
			counterReady = true;
			opponent.facingSign = opponent.facing;
			boolean hitLanded = false;
			// No hit on an opponent in throwMove, whose code's low byte is 0x10, or in standMove
			// unless the attacker's index equals the opponent's jumpKickMove.
			if (opponent.currentMove != opponent.throwMove
					&& ((opponent.getMoveAttribute(opponent.currentMove, 0)
					& 255) != CODE_0010)) {
				if (opponent.currentMove == opponent.standMove && opponent.opponent.currentMove != opponent.jumpKickMove) {
					hitLanded = false;
				} else {
					int hitType;
					// Reactions run only for attacker moves with attribute 12 of 0; hit type
					// (attribute 7) other than 1 is stopped by walkBackMove, type 1 by guardMove,
					// and attribute 11 forces dashMove.
					if (opponent.opponent.getMoveAttribute(opponent.opponent.currentMove, 12) == 0) {
						hitType = opponent.opponent.getMoveAttribute(opponent.opponent.currentMove, 7);
						if (opponent.currentMove == opponent.walkBackMove && hitType != 1) {
							opponent.playMove(opponent.crouchMove, true);
							hitLanded = false;
							return hitLanded;
						}
						if (opponent.currentMove == opponent.guardMove && hitType == 1) {
							opponent.playMove(opponent.crouchBlockMove, true);
							hitLanded = false;
							return hitLanded;
						}
						if (opponent.isThrowMove(opponent.currentMove)) {
							opponent.playMove(opponent.dashMove, true);
						}
						if (opponent.currentMove != opponent.dashMove && opponent.currentMove != opponent.jumpMove) {
							if (opponent.currentMove == opponent.standMove) {
								opponent.playMove(opponent.specialStartMove, true);
							} else if (!opponent.holdingBack) {
								opponent.playMove(opponent.blockMove, true);
							} else {
								opponent.playMove(opponent.crouchGuardMove, true);
							}
						}
						if ((opponent.opponent.getMoveAttribute(opponent.opponent.currentMove, 11) != 0)
						    && (opponent.currentMove != opponent.dashMove)) {
							opponent.playMove(opponent.dashMove, true);
						}
					}
					opponent.comboState = 0;
					opponent.moveChain = null;
					opponent.chainIndex = 0;
					hitLanded = true;
				}
			}
			return hitLanded;
		}
		return false;
	}

	/**
	 * Called on the opponent by a move with attribute 12 set. Refused in throw moves, standMove,
	 * dashMove and throwMove; otherwise this player is placed at the opponent's x plus an offset
	 * along its facingSign picked by the opponent's move (5120 by default).
	 */
	private boolean tryChainMove(int index) {
		if (!isThrowMove(currentMove) && currentMove != standMove
				&& currentMove != dashMove && currentMove != throwMove) {
			if (opponent.currentMove == opponent.counterMove) {
				setPosition(opponent.getPosX() + (opponent.facingSign * 2000), opponent.getPosY());
				GameEngine.resetPositions = false;
			} else if (opponent.currentMove == opponent.sweepMove) {
				setPosition(opponent.getPosX() + (opponent.facingSign * 11000), opponent.getPosY());
				GameEngine.resetPositions = false;
			} else if (opponent.currentMove == opponent.leapMove
					    || opponent.currentMove == opponent.diveMove
					    || opponent.currentMove == opponent.rushMove) {
				GameEngine.resetPositions = false;
			} else if (opponent.currentMove == opponent.throwEscapeMove) {
				setPosition(opponent.getPosX() + (opponent.facingSign * 6000), opponent.getPosY());
				GameEngine.resetPositions = false;
			} else {
				setPosition(opponent.getPosX() + (opponent.facingSign * 5120), opponent.getPosY());
			}
			playMove(index, true);
			return true;
		}
		return false;
	}

	public final void playNeutralMove() {
		if (currentMove != neutralMove) {
			playMove(neutralMove, true);
		}
	}

	/**
	 * The opponent needs a move coded as this move's code minus its last nibble (0x865 looks for
	 * 0x86) with attribute 12 of 0; then this player plays jumpMove and health drops to 0.
	 */
	public final boolean tryRingOut() {							
		int moveIndex;
		if (currentMove != jumpMove
				&& (moveIndex = opponent
						.findMove(getMoveAttribute(currentMove, 0) >> 4)) != -1
				&& opponent.getMoveAttribute(moveIndex, 12) == 0) {
			playMove(jumpMove, true);
			setHealth(0);
			return true;
		}
		return false;
	}

	/**
	 * Returns the lowest matching index or -1; moves with attribute 80 set match only while the
	 * current move is a chain or moveChain is set.
	 */
	public final int findMove(int moveCode) {
		int count = moveData.length;
		for (int i = 0; i < count; i++) {
			if (getMoveAttribute(i, 0) == moveCode
					&& ((getMoveAttribute(i, 80) == 0)
					|| (moveTable[currentMove][0] == -1) 
					|| (moveChain != null))) {
				return i;
			}
		}
		return -1;
	}

	public final int findCounterMove(int moveCode) {
		int count = moveData.length;
		for (int i = 0; i < count; i++) {
			if (getMoveAttribute(i, 0) == moveCode
			  	  && (getMoveAttribute(i, 80) == 1
			  			|| moveTable[currentMove][0] == -1
			  			|| moveChain != null)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * p shares these arrays at the same index; nothing is copied.
	 */
	protected final void attachTo(Player p, int index) {
		p.moveTable[index] = moveTable[index];
		p.moveSpeeds[index] = moveSpeeds[index];
		p.moveData[index] = moveData[index];
	}

	public final boolean isIdle() {
		if (comboTimer <= 0 && actionTimer <= 0
				&& (currentMove == idleMove
				|| currentMove == standMove
				|| currentMove == highPunchMove
				|| currentMove == lowPunchMove
				|| currentMove == hitstunMove
				|| currentMove == highKickMove
				|| currentMove == lowKickMove
				|| currentMove == standGuardMove
				|| currentMove == walkForwardMove)) {
			return true;
		}
		return false;
	}

	public final boolean isThrowMove(int move) {
		if (move == throwTechMove || move == throwAirMove || move == throwHoldMove
			 || move == specialMove) {
			return true;
		}
		return false;
	}

	/**
	 * Every record must be read to its end, since the next call continues from where this one
	 * stops.
	 */
	private boolean loadMove(int index) throws IOException {
		int recordLen = dataStream.read();
		int playerCount = dataStream.read();
		// Record header: recordLen, then playerCount and that many player ids. A move whose list lacks
		// this player's id is skipped whole and its table entry stays null, which playMove and
		// getMoveAttribute treat as absent. With playerCount of 0 the loop never runs and the move
		// loads for every player.
		for (int i = 0; i < playerCount; i++) {
			int character = dataStream.read();
			if (character == playerIndex) {
				dataStream.skip(playerCount - i - 1);
				break;
			}
			if (i == playerCount - 1) {
				// The playerCount byte and all ids are already read, so recordLen - playerCount - 1 bytes
				// remain.
				dataStream.skip(recordLen - playerCount - 1);
				return false;
			}
		}
		// Each code byte is shifted in as one nibble: bytes 8, 6, 5 give 0x865.
		int codeLen = dataStream.read();
		int code = 0;
		for (int j = 0; j < codeLen; j++) {
			code = code << 4 | dataStream.read();
		}
		
		int moveRecordLen = dataStream.read();
		
		// Length 255 marks a chain: a part count, then that many 4-byte big-endian codes after the
		// -1 marker.
		if ((moveRecordLen & 0xff) == 255) {
			int len = dataStream.read();
			int chainCode[] = new int[len + 1];
			chainCode[0] = -1;
			for (int kx = 1; kx < chainCode.length; kx++) {
				chainCode[kx] = dataStream.read() << 24
									| dataStream.read() << 16
									| dataStream.read() << 8
									| dataStream.read();
			}

			moveTable[index] = chainCode;
			moveData[index] = new int[] { code };
			return true;
		}
		// Otherwise the byte is the frame count, each frame value two big-endian bytes.
		int subCodes[] = new int[moveRecordLen];
		for (int k = 0; k < subCodes.length; k++) {
			subCodes[k] = dataStream.read() << 8 | dataStream.read();
		}
		moveTable[index] = subCodes;

		int spriteLoc = dataStream.read() - 1;
		int extra = dataStream.read();
		int hitDamage = dataStream.read();
		int hitPriority = dataStream.read();
		int recovery = dataStream.read();
		int guardPriority = dataStream.read();
		int looping = dataStream.read();
		// + binds before <<: priority 2 becomes (2 + 14) << 8 = 4096; 0 stays 0.
		if (hitPriority > 0) {
			hitPriority = hitPriority + 14 << 8;
		}
		int moveSpeedType = dataStream.read();
		int walkSpeed = 0;
		int speedIndex = 0;
		// Steps are centred on 128 and shifted by 8: byte 130 gives 512, 126 gives -512. Type 1
		// sums every step into walkSpeed.
		if (moveSpeedType == 1 || moveSpeedType == 2) {
			int moveSpeed[] = new int[subCodes.length << 1];
			for (int mx = 0; mx < moveSpeed.length; mx++) {
				moveSpeed[mx] = dataStream.read() - 128 << 8;
				if (moveSpeedType == 1) {
					walkSpeed += moveSpeed[mx];
					// With guardPriority 0, speedIndex sums entries up to 2*spriteLoc, the first
					// tick of that frame.
					if (guardPriority == 0 && mx <= spriteLoc << 1) {
						speedIndex += moveSpeed[mx];
					}
				}
			}

			moveSpeeds[index] = moveSpeed;
		} else if (moveSpeedType == 3) {
			// Type 3 keeps x and y per tick; walkSpeed sums the x entries at even positions.
			int moveSpeed[] = new int[subCodes.length << 2];
			for (int mx = 0; mx < moveSpeed.length; mx++) {
				moveSpeed[mx] = dataStream.read() - 128 << 8;
				if ((mx & 1) == 0) {
					walkSpeed += moveSpeed[mx];
				}
			}

			moveSpeeds[index] = moveSpeed;
		}
		// This order fixes getMoveAttribute's fields 0 to 7.
		int nx[] = {
									code, spriteLoc, hitDamage, hitPriority, speedIndex, walkSpeed, moveSpeedType | recovery << 2 | guardPriority << 4 | looping << 6, extra
							};
		moveData[index] = nx;
		return true;
	}

	/**
	 * + and - bind before <<: x minus ((key*facingSign - 17*facing) << 8); key 20 with both signs
	 * 1 gives x - 768.
	 */
	public final int getTrackPos() {
		return getPosX() - (getKey(getValues()[getIndex()]) * facingSign - 17 * facing << 8);
	}

	public final void paint(Graphics g) {
		if (pendingTarget != null) {
			resetCount(pendingTarget.getCount()); 
		}
		// With a chunk size of 151, value 400 is slot 2, frame id 98; width is at 2*id, height at
		// 2*id+1.
		int moveIndex = getValues()[getIndex()];
		int chunkSize = GameEngine.getChunkSize();
		int spriteFrameId = moveIndex % chunkSize;
		int spriteIndex = moveIndex / chunkSize;
		
		// Nothing is drawn once data is released, for an empty slot, or for width 1 or less.
		if (spriteSizes == null || spriteSizes[spriteIndex] == null || spriteSizes[spriteIndex][spriteFrameId << 1] <= 1) {
			return;
		}

		// facingSign 1 draws as stored; other values use decodeFrame effect 2 and shift x left by
		// the width.
		if (facingSign == 1) {
			Engine.drawRGBSafe(g, decodeFrame(spriteFrames[spriteIndex][spriteFrameId],
									paletteActive, spriteSizes[spriteIndex][spriteFrameId << 1], 0),
							0, 
							(int) (spriteSizes[spriteIndex][spriteFrameId << 1]),
							getVelX() - (getKey(moveIndex) * facingSign),
							getVelY() - (getExtra(moveIndex)), 
							(int) (spriteSizes[spriteIndex][spriteFrameId << 1]),
							(int) (spriteSizes[spriteIndex][(spriteFrameId << 1) + 1]),
							true);

			// The second layer indexes by the frame value itself and takes offsets from
			// spriteBase; width 0 skips it.
			if (counterSizes[moveIndex << 1] > 0) {
				Engine.drawRGBSafe(g, decodeFrame(counterFrames[moveIndex], headPalette, counterSizes[moveIndex << 1], 0),
									0, 
									(int) counterSizes[moveIndex << 1], 
									getVelX() - (spriteBase.getKey(moveIndex) * facingSign),
									getVelY() - spriteBase.getExtra(moveIndex), 
									((int) counterSizes[moveIndex << 1]),
									(int) counterSizes[(moveIndex << 1) + 1], 
									true);
			}
		} else {
			Engine.drawRGBSafe(g, decodeFrame(spriteFrames[spriteIndex][spriteFrameId], paletteActive,
									spriteSizes[spriteIndex][spriteFrameId << 1], 2),
									0,
									(int) spriteSizes[spriteIndex][spriteFrameId << 1],
									((getVelX() - spriteSizes[spriteIndex][spriteFrameId << 1]) 
								   - (getKey(moveIndex) * facingSign)),	
									getVelY() - (getExtra(moveIndex)),
									(int) spriteSizes[spriteIndex][spriteFrameId << 1],
									(int) spriteSizes[spriteIndex][(spriteFrameId << 1) + 1], true);
			if (counterSizes[moveIndex << 1] > 0) {
				Engine.drawRGBSafe(g,decodeFrame(counterFrames[moveIndex], headPalette, counterSizes[moveIndex << 1], 2),
									0,
									(int) counterSizes[moveIndex << 1], 
									getVelX() - counterSizes[moveIndex << 1] - spriteBase.getKey(moveIndex) * facingSign,
									getVelY() - spriteBase.getExtra(moveIndex),
									(int) counterSizes[moveIndex << 1],
									(int) counterSizes[(moveIndex << 1) + 1],
									true);
			}
		}
	}

	/**
	 * Effect 0 writes pixels left to right in order, effect 2 mirrors each row, other effects
	 * leave the buffer as is. The shared buffer is returned, so it must be drawn before the next
	 * call overwrites it.
	 */
	private static int[] decodeFrame(byte[] icon, int[] palette, int width, int effect) {
		int pos = 0;
		int iconPos = 0;
		byte flag = 0;
		int rgb = 0;
		byte tmp = 0;
		int i = 0;
		int decodeOffset = 0;
		switch (effect) {
		case 0:
			for (pos = 0; pos < icon.length; pos++) {
				// Top two bits give a run of 1 to 3, low six bits the palette index; top bits 0
				// take the length from the next byte: 0x05, 0x0A writes ten pixels of colour 5,
				// 0x85 writes two.
				flag = (byte) ((icon[pos] >> 6) & 0x3);
				rgb = palette[icon[pos] & 0x3F];
				if (flag == 0) {
					pos++;
					i = icon[pos];
					for (iconPos = 0; iconPos < i; iconPos++) {
						decodeBuffer[decodeOffset++] = rgb;
					}

				} else if (flag == 1) {
					decodeBuffer[decodeOffset++] = rgb;
				} else if (flag == 2) {
					decodeBuffer[decodeOffset++] = rgb;
					decodeBuffer[decodeOffset++] = rgb;

				} else {
					decodeBuffer[decodeOffset++] = rgb;
					decodeBuffer[decodeOffset++] = rgb;
					decodeBuffer[decodeOffset++] = rgb;
				}
			}
			break;
		case 2:
			// mirrored decode: fill each row right to left
			iconPos = width - 1;
			int temp = 0;
			for (pos = 0; pos < icon.length; pos++) {
				flag = (byte) ((icon[pos] >> 6) & 0x3);
				rgb = palette[icon[pos] & 0x3F];
				if (flag == 0) {
					pos++;
					tmp = icon[pos];
				} else {
					tmp = (byte) flag;
				}
				// A run crossing the row start temp is written pixel by pixel, jumping 2*width to
				// the next row's right end: with width 10, index -1 becomes 19 and temp 10.
				if (iconPos - tmp < temp) {

					for (i = 0; i < tmp; i++) {
						if (iconPos < temp) {
							iconPos += width << 1;
							temp += width;
						}
						decodeBuffer[iconPos--] = rgb;
					}
				} else {
					for (i = 0; i < tmp; i++) {
						decodeBuffer[iconPos--] = rgb;
					}
				}
			}

		}// end of switch
		return decodeBuffer;
	}

}
