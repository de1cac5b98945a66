/*
 * Holds the game's shared screen state as static fields and runs several per-frame systems on it:
 * particle emitters and their particles, full-screen fades drawn as translucent overlays, solid
 * fill rectangles, a camera with eased motion and shake, and a grid of 480x288 regions with
 * per-region flags. The camera's own position is animSpeed/cameraTargetY, while viewX/viewY is the
 * drawn position after shake. World-to-screen conversion subtracts the view centre (120,132) and
 * adds a 16-pixel top offset. updateTransition advances fades and drawTransition paints them, both
 * through screenGraphics, which must be set before any drawing method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas
  implements Runnable
{
  static GloftPOPC midlet;
  private static Sprite[] sprites2;

  private static Dialog dialog;
  private static Sprite background2 = null;
  private static Sprite bgSprite;
  private static Sprite activeMenu = null;

  private static Sprite borderSprite = null;

  private static Sprite bubbleSprite = null;

  private static Dialog currentMenu = null;

  public static Player2 hero;
  public static Actor[] actors;

  public static int[] slotIds = new int[4];

  public static int lastTick = 0;

  public static int actorCount = 0;
  private static int[] slotValues = new int[8];
  public static int focusState;

  static byte[][][] tileMap = (byte[][][])null;
  static byte[] cmdCodes = new byte[64];
  static int[] tileFlags = new int[64];
  static byte eventCount = 0;
  static byte eventFlags = 0;

  static boolean editMode = false;

  static int[] stats = new int[14];

  static int bloodEnabled = 0;

  static int frameTick = 0;

  public static int currentLevel = 0;


  public static int gameMode2 = 0;

  public static int pixelsPerStep;








  private static Image bufferImage = null;
  private static int screenWidth = 0;
  private static int screenHeight = 0;
  static int exitPage = 0;

  static boolean flipped = false;

  static int[] rowOffsets = null;



  public static int flags = 0;


  static int drawState = 0;


  static int volume = 128;


  static int cursor = 0;
  static int offsetY = 0;



  static int frameCounter2 = 0;
  static Sprite activeAnim = null;
  static int tickCount = 0;



  /**
   * Per-layer emitter records: base position in 0..2, random ranges for each spawned value in
   * 3..18, a[19] passed through unchanged, sprite animation in 21 and 22, packed rate in 23, tick
   * counter in 24, with Integer.MIN_VALUE there meaning the emitter is stopped.
   */
  private static int[][] entityData = (int[][]) null;
  /**
   * Per-layer minX, minY, maxX, maxY of the live particles, in fixed-point world units, rebuilt on
   * every updateParticles call.
   */
  private static int[][] entityBounds = (int[][]) null;
  /**
   * Three layers of 40 particle records each; a record counts as alive while its index 6 is zero
   * or more.
   */
  private static int[][][] layerGrid = (int[][][]) null;
  // ARGB buffer for translucent fills, drawn in 74x37 tiles
  private static int[] itemCounts2;

  private static int animTimer;
  private static int lastClicked = -1;
  private static int bonusCounter;
  private static int lives;
  private static int coins;
  private static int colorValue;

  static int[][] fillRects;
  static byte[][] directionMasks = {{1, 4, 1, 4}, {1, 16, 1, 16}};
  /**
   * Parallax camera positions for the two directionMasks layers, filled by updateScaledAnchors.
   */
  static short[][] anchorPoints = new short[2][2];
  // camera shake offsets
  private static final int[] rowOffsets2 = {0, -2, 2, -3, 3, -3, 3};
  public static Actor cameraTarget;
  /**
   * Camera behaviour bits read by updateCamera, tickCamera and drawHud; bit 0x10 freezes the
   * follow logic.
   */
  private static int animOffset;
  /**
   * Camera x before shake; cameraTargetY is its y partner.
   */
  private static int animSpeed;
  private static int cameraTargetY;
  public static int viewX;
  public static int viewY;
  private static int desiredX;
  private static int desiredY;
  /**
   * Camera velocity in x, 8.8 fixed point; scratchB is the y velocity.
   */
  private static int scratchA;
  private static int scratchB;
  /**
   * Camera limits as x1, y1, x2, y2; the camera centre is kept 120 and 132 pixels inside them.
   */
  private static int[] buttonY = {120, 132, 120, 132};
  /**
   * Frames of shake remaining; zero means no shake.
   */
  private static int scratchC;
  /**
   * Current region rectangle as x1, y1, x2, y2; followHero and the view-centre getters read it.
   */
  static short[] charWidths;
  private static int lastRegion = 0;
  private static int[] cellIndex2;
  private static int cellCols;
  public static byte controlMode = 0;
  private static short[] glyphX;
  private static short[] glyphY;
  private static short[] glyphExtra;
  private static short[][] frameTable;
  private static byte[] actorSlots;
  static int cellWidth = 480;
  private static int loadState;
  static byte[] dataBuffer;
  static long lastTime;
  static int pendingId = -1;
  private static int previousId = -1;
  private static int nextId = -1;
  private static byte[] idTable;
  private static int currentId = -1;
  static Graphics screenGraphics;


  private static int eventCode;
  private static int animIndex;
  private static boolean hasPanel;
  private static boolean cursorVisible;
  private static boolean hasSubtitle;
  private static byte[] flagsA = new byte[20];
  static int activeSlot = -1;

  /**
   * Moves every live particle one tick, rebuilds its layer's bounding box, stops finished layers,
   * then lets each running emitter spawn new particles.
   */
  private static final void updateParticles() {

    if (layerGrid != null) {
      for (int layer = 0; layer < 3; ++layer) {
        if (layerGrid[layer] == null) {
          continue;
        }
        int count = 0;

        int[] bounds = entityBounds[layer];
        // Bounds start at extreme values, so a layer with no live particles keeps MAX_VALUE
        // minimums and MIN_VALUE maximums.
        bounds[1] = Integer.MAX_VALUE;
        bounds[0] = Integer.MAX_VALUE;
        bounds[3] = Integer.MIN_VALUE;
        bounds[2] = Integer.MIN_VALUE;
        for (int i = 0; i < 40; ++i) {
          int[] a = layerGrid[layer][i];
          if (a[6] >= 0) {
            ++count;
            // Life counts down after the aliveness test, so a particle with life 2 updates three
            // times (2, 1, 0) before reaching -1.
            a[6] = a[6] - 1;
            a[7] = a[7] + 1;

            a[0] += a[3];
            a[1] += a[4];
            a[2] += a[5];
            // a[8] is subtracted from the z velocity every tick, like gravity.
            a[5] -= a[8];

            if (a[9] != 0) {
              // Friction moves x velocity toward zero by a[9] without crossing it: with a[3]=5 and
              // a[9]=2 it goes 3, 1, 0.
              a[3] = a[3] > 0 ? (a[9] >= a[3] ? 0 : a[3] - a[9]) : (a[3] < 0 ? (-a[9] <= a[3] ? 0 : a[3] + a[9]) : 0);
            }


            // Screen-space height subtracts z, so the box covers where the particle is drawn, not
            // its ground position.
            int y = a[1] - a[2];
            if (bounds[0] > a[0])
              bounds[0] = a[0];
            if (bounds[1] > y)
              bounds[1] = y;
            if (bounds[2] < a[0])
              bounds[2] = a[0];
            if (bounds[3] < y) {
              bounds[3] = y;
            }
          }
        }

        if (count != 0) continue;

        // A layer is released only when it has no live particles and its emitter is already
        // stopped.
        if (entityData[layer][24] != Integer.MIN_VALUE)
          continue;
        setSlotDone(layer, false);
        // setSlotDone may drop the whole particle grid, so the loop cannot go on indexing it.
        if (layerGrid == null) {
          return;
        }
      }

    }

    if (entityData == null) {
      return;
    }

    for (int layer = 0; layer < 3; ++layer) {
      int[] a = entityData[layer];
      if ((a[15] != -1) && (a[24] != Integer.MIN_VALUE)) {
        // The high 16 bits of a[23] give the particles spawned per tick; the low 16 bits are a
        // signed interval.
        int countdown = a[23] >> 16 & 0xFFFF;
        short interval = (short)(a[23] & 0xFFFF);
        // With a negative interval -n, one extra particle is added on each tick while the counter
        // is below n, and the counter wraps to 0 on reaching n.
        if (interval < 0) {
          if (a[24] >= -interval) {
            a[24] = 0;
          }
          else {
            ++countdown;
          }
        }
        else if ((interval > 0) && 
          (a[24] >= interval)) {
          ++countdown;
          a[24] = 0;
        }

        ++a[24];

        for (int i = 0; i < countdown; ++i) {
          // Each value is its base plus a random offset from its min..max range; the +1 makes the
          // max inclusive if randomBelow returns values below its argument. Only x and y are
          // shifted into 8.8 fixed point here.
          pushSlotEvent((
            a[0] + 
            a[3] + 
            randomBelow(
            a[4] - 
            a[3] + 1)) << 
            8, (
            a[1] + 
            a[5] + 
            randomBelow(
            a[6] - 
            a[5] + 1)) << 8, 
            a[2] + 
            a[7] + 
            randomBelow(
            a[8] - 
            a[7] + 1), 
            a[9] + 
            randomBelow(
            a[10] - 
            a[9] + 1), 
            a[11] + 
            randomBelow(
            a[12] - 
            a[11] + 1), 
            a[13] + 
            randomBelow(
            a[14] - 
            a[13] + 1), 
            a[15] + 
            randomBelow(
            a[16] - 
            a[15] + 1), 
            a[17] + 
            randomBelow(
            a[18] - 
            a[17] + 1), 
            a[19], layer);
        }
      }
    }
  }

  /**
   * Draws the live particles of one layer with sprite bank (1,0), converting fixed-point world
   * positions to screen pixels with z lifting the particle upward.
   */
  static final void drawParticles(int slot) {

    if ((layerGrid == null) || 
      (layerGrid[slot] == null)) {
      return;
    }
    int[] a = entityData[slot];

    Object img = null;
    Sprite activeAnim = GameScreen.getSprite(1, 0);

    for (int i = 0; i < 40; ++i) {
      int[] b = layerGrid[slot][i];

      if (b[6] < 0) continue;
      int x = (b[0] >> 8) - (viewX - 
        120) + 0;
      int y = (b[1] - b[2] >> 8) - (viewY - 
        132) + 16;

      if (flipped) {
        y = flipY(y);
      }

      // An optional fixed frame is drawn first, underneath the animated one.
      if (a[22] != -1)
      {
        activeAnim.paint(screenGraphics, a[22], x, 
          y, 
          0, 
          0, 
          0);
      }

      // The animation frame comes from the particle's age, wrapping around the animation's frame
      // count.
      activeAnim.paint(screenGraphics, a[21], b[7] % 
        activeAnim.frameCount(
        a[21]), x, 
        y, 
        0, 0, 0);
    }
  }

  /**
   * Packs alpha into the top byte of rgb and writes that ARGB value into every element, from last
   * to first.
   */
  private static final void fillBuffer(int[] color, int rgb, int alpha)
  {
    rgb = rgb & 0xFFFFFF | (alpha & 0xFF) << 24;
    int size = color.length;
    while (--size >= 0)
      color[size] = rgb;
  }

  /**
   * Opaque and fully transparent alphas take shortcuts. Any other alpha is drawn by tiling the
   * 74x37 ARGB buffer with alpha processing on. For 240x297, columns are 74, 74, 74, 18 wide and
   * rows are eight of 37 plus one of 1.
   */
  public static final void drawTranslucentRect(Graphics g, int x, int y, int width, int height, int color, int alpha)
  {
    if (alpha >= 255) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
      return;
    }
    if (alpha <= 0) {
      return;
    }

    // The buffer must hold at least 74*37 ints for the 74-int scanlength, or drawRGB goes out of
    // bounds.
    fillBuffer(
      itemCounts2, 
      color, 
      alpha);
    int a1 = 0;
    int b = 0;
    int c1 = x; for (int c2 = width; c2 > 0; c2 -= 74) {
      a1 = y; for (int b1 = height; b1 > 0; b1 -= 37) {
        g.drawRGB(itemCounts2, 
          0, 
          74, 
          c1, 
          a1, 
          c2 < 74 ? c2 : 74, 
          b1 < 37 ? b1 : 37, 
          true);

        a1 += 37;
      }

      c1 += 74;
    }
  }

  static final boolean isTransitionActive()
  {
    if (animTimer != 0)
      return true;
    return false;
  }

  /**
   * Mode 2 steps a fade toward its end alpha and ends when the steps run out. Mode 3 keeps a fixed
   * alpha and, in the code shown, ends only after cancelTransition. Bit 32 of flags is set on
   * every active frame.
   */
  static final void updateTransition() {
    if (animTimer == 0) {
      return;
    }

    if (animTimer == 2) {
      flags |= 32;
      // The step runs before the check, so the final step and the mode reset happen in the same
      // tick.
      stepFadeOut();
      if (!isFadingOut()) {
        animTimer = 0;
      }

    }

    if (animTimer == 3) {
      flags |= 32;
      if (!isFadingIn())
        animTimer = 0;
    }
  }

  /**
   * Fill rectangles are drawn first so the fade overlay covers them; the clip set by fillClipRect
   * stays in effect afterward.
   */
  static final void drawTransition()
  {
    drawFillRects();
    if (animTimer == 0) {
      return;
    }

    if (animTimer == 2) {
      fillClipRect(0, 0, 240, 297);
    }

    if (animTimer != 3) {
      return;
    }

    fillClipRect(0, 0, 240, 297);
  }

  /**
   * Fade from alpha1 to alpha2 over duration steps; lastClicked is the step counter, with -1
   * meaning idle.
   */
  static final void startFade(int alpha1, int alpha2, int duration, int color)
  {
    animTimer = 2;

    bonusCounter = alpha1 & 0xFF;
    lives = alpha2 & 0xFF;
    coins = duration;

    colorValue = (color & 0xFFFFFF | (bonusCounter & 0xFF) << 24);
    lastClicked = 0;
  }

  static final boolean isFadingOut() {
    if ((lastClicked != -1) && (animTimer == 2)) {
      return true;
    }
    return false;
  }

  /**
   * The low byte of duration becomes the overlay alpha, and no step method changes it afterward.
   */
  static final void startFadeIn(int duration, int color) {
    animTimer = 3;

    colorValue = (color & 0xFFFFFF | (duration & 0xFF) << 24);
    lastClicked = 0;
  }

  static final void cancelTransition() {

    lastClicked = -1;
  }

  static final boolean isFadingIn() {
    if ((lastClicked != -1) && (animTimer == 3)) {
      return true;
    }
    return false;
  }

  /**
   * Alpha is interpolated linearly: start 255, end 0 and 10 steps give 255 at step 0,
   * 255-1275/10=128 at step 5, 0 at step 10, then the counter goes to -1. coins is the divisor, so
   * it must be nonzero.
   */
  static final void stepFadeOut() {
    if (!isFadingOut()) {
      return;
    }

    int a = bonusCounter - lives;


    int c = bonusCounter - a * lastClicked / coins;

    colorValue &= 16777215;
    colorValue |= (c & 0xFF) << 24;

    ++lastClicked;
    if (lastClicked > coins)
      lastClicked = -1;
  }

  static final void fillClipRect(int x, int y, int width, int height)
  {
    screenGraphics.setClip(x, y, width, height);

    drawTranslucentRect(
      screenGraphics, 
      x, 
      y, 
      width, 
      height, 
      colorValue & 
      16777215, 
      colorValue >> 
      24 & 
      0xFF);
  }

  /**
   * Slot layout is enabled flag, x, y, width, height, color; values supplies the last five. id
   * must be 0..3, since there are four slots.
   */
  static final void setFillRect(int id, int[] values) {
    if (fillRects == null) {
      fillRects = new int[4][6];
    }
    System.arraycopy(values, 0, 
      fillRects[id], 
      1, 
      5);
    fillRects[id][0] = 1;
  }

  static final void clearAllFillRects() {
    if (fillRects == null) {
      return;
    }
    for (int i = 0; i < fillRects.length; ++i)
      clearFillRect(i);
  }

  /**
   * Only the enable bit is cleared; the stored rectangle stays for a later setFillRect.
   */
  static final void clearFillRect(int id) {
    if (fillRects == null) {
      return;
    }
    fillRects[id][0] = 0;
  }

  static final void drawFillRects() {
    if (fillRects == null) {
      return;
    }

    for (int i = 0; i < fillRects.length; ++i) {
      int[] a = fillRects[i];

      if ((a[0] & 0x1) == 0) continue;
      screenGraphics.setColor(a[5]);
      screenGraphics.fillRect(a[1], a[2], a[3], a[4]);
    }
  }

  /**
   * Scales the camera offset by each layer's numerator/denominator pair: 1/4 for layer 0 and 1/16
   * for layer 1. A camera offset x of 400 gives 400*1/4+120=220 for layer 0, then clamps it to the
   * screen.
   */
  static final void updateScaledAnchors() {
    for (int i = 0; i < 2; ++i) {
      int x = getCameraOffsetX();
      int y = getCameraOffsetY();

      byte xn = directionMasks[i][0];
      byte xd = directionMasks[i][1];
      byte yn = directionMasks[i][2];
      byte yd = directionMasks[i][3];

      int a = x * xn / xd;
      int b = y * yn / yd;

      int c = a + 120;
      int d = b + 132;

      c = clampInt(c, 
        120, screenWidth - 
        120);
      d = clampInt(d, 
        132, screenHeight - 
        132);

      anchorPoints[i][0] = (short)c;
      anchorPoints[i][1] = (short)d;
    }
  }

  /**
   * Id -1 means the main shaken view; 0 and 1 are the parallax anchors.
   */
  static final int getAnchorX(int id) {
    if (id == -1) {
      return viewX;
    }
    return anchorPoints[id][0];
  }

  static final int getAnchorY(int id) {
    if (id == -1) {
      return viewY;
    }
    return anchorPoints[id][1];
  }

  static final int getAnchorOffsetX(int id) {
    return getAnchorX(id) - 120;
  }

  static final int getAnchorOffsetY(int id) {
    return getAnchorY(id) - 132;
  }

  /**
   * Moves the camera toward desiredX/Y according to the animOffset bits, then applies any shake to
   * viewX/viewY only. len is a copy, so bits added below affect this frame only.
   */
  private static final void updateCamera() {
    int len = animOffset;

    if ((len & 0x10) == 0) {
      int a = animSpeed;
      int b = cameraTargetY;

      // Without bit 4, the target resets to the current position each frame unless follow or
      // lookahead sets it.
      if ((len & 0x4) == 0) {
        desiredX = animSpeed;
        desiredY = cameraTargetY;
      }

      if ((len & 0x1) != 0) {
        followHero();
      }
      else if ((len & 0x2) != 0) {
        desiredX = getHeroTargetX();
      }

      // The target is clamped so a 240x264 view around it stays inside buttonY.
      desiredX = clampInt(desiredX, buttonY[0] + 
        120, buttonY[2] - 
        120);
      desiredY = clampInt(desiredY, buttonY[1] + 
        132, buttonY[3] - 
        132);

      int c = 0;
      int d = 0;

      if ((desiredX != animSpeed) || (desiredY != cameraTargetY))
      {
        // True when the target lies opposite to the current x velocity, meaning a reversal.
        boolean f = ((desiredX < animSpeed) && (scratchA > 0)) || (
          (desiredX > animSpeed) && (scratchA < 0));

        if (((len & 0x800000) != 0) && (f)) {
          scratchA = (scratchB = 0);
        }

        // Acceleration mode adds 128 (half a pixel in 8.8) per frame, capped at the remaining
        // distance or 4096 (16 pixels).
        if ((len & 0x100000) != 0) {
          int g = desiredX - animSpeed << 8;

          int h = 0;

          if (g < 0) {
            h = Math.max(-4096, g);
            scratchA = clampInt(scratchA - 
              128, h, 
              0);
          }
          else if (g > 0) {
            h = Math.min(4096, g);
            scratchA = clampInt(scratchA + 
              128, 0, h);
          }

          c = scratchA;

          // When the remaining distance fits under the cap, bit 0x1000000 turns on snapping for
          // that axis this frame.
          if (((len & 0x1000000) != 0) && (h == g)) {
            len |= 131072;
          }
        }

        if ((len & 0x200000) != 0) {
          int g = desiredY - cameraTargetY << 8;

          int h = 0;

          if (g < 0) {
            h = Math.max(-4096, g);
            scratchB = clampInt(scratchB - 
              128, h, 
              0);
          }
          else if (g > 0) {
            h = Math.min(4096, g);
            scratchB = clampInt(scratchB + 
              128, 0, h);
          }

          d = scratchB;

          if (((len & 0x1000000) != 0) && (h == g)) {
            len |= 262144;
          }
        }

        if ((len & 0x10000) != 0) {
          c = desiredX - animSpeed << 8;
          d = desiredY - cameraTargetY << 8;
        } else if (((len & 0x20000) != 0) || ((len & 0x40000) != 0)) {
          int g;
          if ((len & 0x20000) != 0) {
            g = desiredX - animSpeed << 8;
            // Multiplying by 256 and shifting by 8 leaves g unchanged, so this moves the full
            // remaining distance.
            c = g * 256 >> 8;
          }
          if ((len & 0x40000) != 0) {
            g = desiredY - cameraTargetY << 8;
            d = g * 256 >> 8;
          }
        }

        if (((len & 0x400000) != 0) && (f))
        {
          scratchA = scratchA * 256 >> 8;
          if (scratchA > -256 && scratchA < 256) {
            scratchA = 0;
          }

          c = scratchA;
        }

        if (((len & 0x80000) != 0) && 
          (Math.abs(((Actor)cameraTarget).velocity[2]) <= 0)) {
          c = 0;
        }

        // Only whole pixels move; setCameraPosition clamps the result to the bounds.
        shiftCamera(c >> 8, d >> 
          8);
      }

      // Velocities are reset to the whole-pixel distance actually moved, in 8.8, so hitting a
      // bound also cancels velocity.
      scratchA = animSpeed - a << 8;
      scratchB = cameraTargetY - b << 8;
    }

    if (scratchC > 0) {
      --scratchC;
      // Example: scratchC going from 5 to 4 picks rowOffsets2[4]=3, shifting both axes by 3.
      int a = rowOffsets2[(scratchC % rowOffsets2.length)];
      nudgeCamera(a, a);
    }
  }

  /**
   * Places the target relative to the region centre, scaling horizontal distance (capped at 168)
   * by 136/168 and vertical distance minus 32 by 136/256. With the target at the centre, f is
   * -8192, h is -4352, j is -17 and then 17, so desiredY is 17 below centre.
   */
  private static final void followHero()
  {
    int a = getViewCenterX();
    int b = getViewCenterY();

    int c = clampInt(Math.abs(a - cameraTarget.x), 0, 
      168);
    int d;
    // d is positive when the target is above the centre; it is capped at 128 either way.
    if ((d = b - cameraTarget.y) > 0)
      d = clampInt(d, 0, 
        128);
    else {
      d = clampInt(d, -128, 0);
    }

    int e = c - 0 << 8;
    int f = d - 32 << 8;

    int g = e * 136 / 168;
    int h = f * 136 / 256;

    int i = g >> 8;
    int j = h >> 8;

    if (cameraTarget.x < a) {
      i = -i;
    }

    j = -j;

    desiredX = a + i;
    desiredY = b + j;
  }

  /**
   * Runs one camera update with 65569 (snap 0x10000, bit 0x20 and follow bit 1), jumping straight
   * to the follow position, then restores the real bits.
   */
  public static final void tickCamera() {
    if ((animOffset & 0x10) != 0) {
      return;
    }

    int a = animOffset;
    animOffset = 65569;
    updateCamera();
    animOffset = a;
  }

  /**
   * state needs six shorts: position then x1, y1, x2, y2 bounds; values outside the short range
   * wrap.
   */
  public static final void saveCameraState(short[] state) {
    state[0] = (short)animSpeed;
    state[1] = (short)cameraTargetY;
    state[2] = (short)buttonY[0];
    state[3] = (short)buttonY[1];
    state[4] = (short)buttonY[2];
    state[5] = (short)buttonY[3];
  }

  /**
   * Mode 0 restores a saved position and bounds with zero velocity; setViewBounds re-clamps that
   * position to the restored bounds. Mode 1 sets a new target, either from the hero or from state,
   * widens the bounds to the full area, keeps the target (bit 4), and clears follow (bit 1) and
   * region tracking (bit 0x20).
   */
  public static final void loadCameraState(short[] state, int mode) {
    if (mode == 0) {
      animSpeed = state[0];
      cameraTargetY = state[1];

      desiredX = animSpeed;
      desiredY = cameraTargetY;
      scratchA = 
        (scratchB = 0);

      setViewBounds(state[2], 
        state[3], state[4], state[5]);
    }
    else if (mode == 1) {
      if (state == null) {
        setCameraTarget(hero);
        followHero();
      }
      else
      {
        desiredX = state[0];
        desiredY = state[1];
      }

      resetViewBounds();
      animOffset |= 4;
      animOffset &= -2;
      animOffset &= -33;
      setMode(6, 0);
    }
  }

  private static final int getHeroTargetX() {
    return hero.x + 
      48 * pixelsPerStep;
  }
  private static final void setCameraTarget(Actor target) {
    cameraTarget = target;
  }
  /**
   * 24117281 is 0x1700021: follow, bit 0x20, acceleration on both axes, reversal damping and
   * snap-on-arrival.
   */
  private static final void resetCamera() {
    animOffset = 24117281;
    resetViewBounds();
    scratchA = (scratchB = 0);
    scratchC = 0;
    cameraTarget = null;
  }

  /**
   * Setting viewX/viewY here also drops any shake offset until the next shake frame.
   */
  private static final void setCameraPosition(int x, int y) {
    animSpeed = clampInt(x, buttonY[0] + 
      120, buttonY[2] - 
      120);
    cameraTargetY = clampInt(y, buttonY[1] + 
      132, buttonY[3] - 
      132);
    viewX = animSpeed;
    viewY = cameraTargetY;
  }
  private static final void nudgeCamera(int x, int y) {
    viewX = clampInt(animSpeed + x, buttonY[0] + 
      120, buttonY[2] - 
      120);
    viewY = clampInt(cameraTargetY + y, buttonY[1] + 
      132, buttonY[3] - 
      132);
  }
  private static final void shiftCamera(int x, int y) {
    setCameraPosition(animSpeed + x, cameraTargetY + y);
  }

  private static final int getCameraX() {
    return animSpeed;
  }
  private static final int getCameraY() {
    return cameraTargetY;
  }

  private static final int getCameraOffsetX() {
    return animSpeed - 120;
  }
  private static final int getCameraOffsetY() {
    return cameraTargetY - 132;
  }

  private static final void resetViewBounds() {
    setViewBounds(0, 0, screenWidth, screenHeight);
  }
  /**
   * Each edge is clamped to 0..screenWidth or 0..screenHeight before the current position is
   * re-clamped to the new limits.
   */
  private static final void setViewBounds(int x1, int y1, int x2, int y2) {
    buttonY[0] = clampInt(x1, 0, screenWidth);
    buttonY[1] = clampInt(y1, 0, screenHeight);
    buttonY[2] = clampInt(x2, 0, screenWidth);
    buttonY[3] = clampInt(y2, 0, screenHeight);
    setCameraPosition(animSpeed, cameraTargetY);
  }

  private static final void setViewBoundsFrom(short[] bounds) {
    setViewBounds(bounds[0], bounds[1], bounds[2], 
      bounds[3]);
  }

  public static final void setShake(int duration) {
    scratchC = duration;
  }
  public static final void stopShake() {
    scratchC = 0;
    viewX = animSpeed;
    viewY = cameraTargetY;
  }

  /**
   * Clamps a world x to the visible 240 columns and returns it in screen pixels. With viewX 500
   * the range is 380..620, so 700 becomes 620 and returns 240.
   */
  static final int clampToViewX(int x) {
    int a = viewX - 
      120;
    x = clampInt(x, a, a + 240);

    return x - (viewX - 120) + 0;
  }

  static final int clampToViewY(int y) {
    int a = viewY - 
      132;
    y = clampInt(y, a, a + 265);

    return y - (viewY - 
      132) + 16;
  }

  /**
   * Works out to 297 - y, so 16 maps to 281 and 281 maps to 16.
   */
  static final int flipY(int y) {
    int a = 0;

    return 16 + (
      297 - 
      16 - y);
  }

  /**
   * When region tracking is on, sets the camera limits to the region holding the hero's vertical
   * middle, marks that region visited, and raises controlMode bit 4 on a region change.
   */
  static final void drawHud()
  {
    boolean a = (animOffset & 0x20) != 0;

    if (!a) {
      return;
    }
    if ((cameraTarget.flags & 0x8000000) != 0) {
      unlinkEntity(Actor.idleTarget);
      return;
    }

    int b = ((Actor)hero).bounds[3] - 
      ((Actor)hero).bounds[1];

    int c = hero.x;
    int d = ((Actor)hero).bounds[1] + (b >> 1);

    // With hero x 1000 and middle y 400, the cell is 960,304, so scaledY is 296. The bounds are
    // 944..1456 and 292..584, extending 16 pixels past the cell sides.
    int scaledX = snapToCellX(c);
    int scaledY = snapToCellY(d) - 8;

    Actor.setBounds(charWidths, scaledX - 
      16, scaledY - 4, scaledX + 
      480 + 
      16, scaledY + 
      288 + 
      0);

    setViewBoundsFrom(charWidths);

    int i = regionIndex(hero.x, hero.y);
    setRegionFlag(i, 1);

    if (lastRegion != i) {
      // updateActors clears bit 4 again at the end of its pass.
      controlMode |= 4;
      lastRegion = i;
    }
  }

  static final short[] getRegionRect(int x, int y) {
    int scaledX = snapToCellX(x);
    int scaledY = snapToCellY(y);

    short[] bounds = new short[4];
    Actor.setBounds(bounds, scaledX - 
      16, scaledY - 4, scaledX + 
      480 + 
      16, scaledY + 
      288 + 
      0);

    return bounds;
  }

  /**
   * Returns the shared array itself, so a caller that changes it changes the camera limits source.
   */
  static final short[] getViewRect() {
    return charWidths;
  }
  static final int getViewCenterX() {
    return charWidths[0] + (charWidths[2] - charWidths[0] >> 1);
  }

  static final int getViewCenterY() {
    return charWidths[1] + (charWidths[3] - charWidths[1] >> 1);
  }

  static final int getViewLeft() {
    return charWidths[0] + 16;
  }

  static final int snapToCellX(int x) {
    return x / 480 * 480;
  }

  static final int snapToCellY(int y) {
    // The grid starts 16 pixels down. y=600 gives (584/288)*288+16=592, and truncation maps every
    // y from -271 to 15 to row 0.
    return (y - 16) / 288 * 288 + 16;
  }

  static final int cellColumn(int x) {
    return x / 480;
  }

  static final int cellRow(int y) {
    return (y - 16) / 288;
  }

  /**
   * Row-major index: with cellCols 3, x=1000 (column 2) and y=600 (row 2) give 8.
   */
  static final int regionIndex(int x, int y) {
    return cellColumn(x) + cellRow(y) * cellCols;
  }

  static final void setRegionFlag(int id, int flag) {
    int[] cellIndex1 = cellIndex2;
    cellIndex1[id] |= flag;
  }

  static final void clearRegionFlag(int id, int flag) {
    int[] cellIndex1 = cellIndex2;
    cellIndex1[id] &= (flag ^ 0xFFFFFFFF);
  }

  static final boolean hasRegionFlag(int id, int flag) {
    if ((cellIndex2[id] & flag) != 0) {
      return true;
    }
    return false;
  }

  private static final void updateActors()
  {
    // Only actors with bit 2 set advance a frame.
    for (int i = 0; i < actorCount; ++i) {
      Actor a;
      if (((a = actors[i]).flags & 0x2) != 0) {
        actors[i].stepFrame();
      }
    }

    // Bit 2 of controlMode latches whether bit 1 was set this frame. Bits 1 and 4 are then
    // cleared, so they last one pass.
    if ((controlMode & 0x1) != 0)
      controlMode |= 2;
    else {
      controlMode &= -3;
    }
    controlMode &= -2;
    controlMode &= -5;
  }

  private static final void tickActor(int flag)
  {
    byte b;
    // The slot is skipped when empty (-1) or when the actor has its top bit set.
    if (((b = actorSlots[flag]) != -1) && (
      (actors[b].flags & 0x80000000) == 0))
      actors[b].release();
  }

  private static Actor spawnActor(int frame, int flag)
  {
    short y = glyphY[(flag + 0)];Actor a = addLruEntry(flag, glyphX[(frame + 1)] - 
      glyphX[frame], frame, Actor.toUnits(Actor.shiftValue(y, 7)));

    a.delay = classifyPosition(frameTable[frame], y);

    // When classifyPosition gives zero or less, the actor in the new actor's slot gets its
    // nextFrame from a second addLruEntry call.
    if (a.delay <= 0)
    {
      byte b = actorSlots[a.slot];

      int c = addLruEntry(1, actors[b].scriptPos, actors[b].slot);
      actors[b].nextFrame = c;
    }

    return a;
  }

  // Returns true when the bounds overlap the current view rectangle.
  private static boolean isOutsideView(short[] bounds)
  {
    short[] a;
    // Edges are inclusive, so bounds that only touch the view edge still count as overlapping.
    boolean b = (bounds[2] >= (a = charWidths)[0]) && (bounds[0] <= a[2]) && (bounds[3] >= a[1]) && (bounds[1] <= a[3]);

    if (b) {
      return true;
    }
    return false;
  }
}
