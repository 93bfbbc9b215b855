/*
 * Animates a fixed pool of sprite particles that move across the screen. The constructor sizes
 * parallel per-particle arrays from GameCanvas.count and scatters every particle over the whole
 * screen. render obtains the sprite on first use, draws each particle, steps it along its motion
 * type and respawns it at the matching screen edge once it leaves the allowed area. update, called
 * separately, recomputes X from Y for the two diagonal motion types. release drops the sprite so
 * the next render loads it again.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.ImageCache;
import com.melmelix.crown.sprite.Sprite;

/**
 * Particle emitter that draws moving sprite particles across the screen.
 *
 * The motion pattern of each particle is chosen by the animation type.
 */
public final class ParticleEmitter {

  /**
   * All per-particle arrays have the same length, count, which is fixed from
   * GameCanvas.count when the emitter is built.
   */
  private boolean useTiling;
  /**
   * Per-particle intercept for the diagonal paths, drawn from randomOffset.
   */
  private int[] offset;
  /**
   * Per-particle slope divisor for the diagonal paths, from randomRange(1, 3).
   */
  private int[] divisor;
  /**
   * Pixels moved per render call, drawn between minDelay and maxDelay.
   */
  private int[] stepSize;
  private int[] posX;
  private int[] posY;
  /**
   * Frame drawn when useTiling is false.
   */
  private int[] frameIndex;
  /**
   * Types 0 and 1 move down on a diagonal, 2 straight down, 3 up, 4 right, 5 left.
   */
  private int[] motionType;
  /**
   * Ticks of frameCounter per animation frame when useTiling is set; faster particles get smaller
   * values.
   */
  private int[] frameDivisor;
  private int spriteId;
  /**
   * Stays zero until render has loaded the sprite.
   */
  private int frameCount;
  private int count;
  /**
   * Chooses the spawn edge and the motion types used by every particle.
   */
  private int animType = -1;
  private int minDelay = 2;
  private int maxDelay = 6;
  private Sprite sprite;

  public ParticleEmitter(int spriteId, int animType, int minDelay, int maxDelay, boolean useTiling) {
    this.spriteId = spriteId;
    this.animType = animType;
    this.minDelay = minDelay;
    this.maxDelay = maxDelay;
    // If either delay is non-positive, both fall back to 2 and 6, so both bounds of randomStep are
    // positive.
    if (maxDelay <= 0 || minDelay <= 0) {
      this.maxDelay = 6;
      this.minDelay = 2;
    }
    this.useTiling = useTiling;
    // The pool size is read once, so later changes to GameCanvas.count do not resize the arrays.
    this.count = GameCanvas.count;
    this.divisor = new int[this.count];
    this.offset = new int[this.count];
    this.stepSize = new int[this.count];
    this.posX = new int[this.count];
    this.posY = new int[this.count];
    this.frameIndex = new int[this.count];
    this.motionType = new int[this.count];
    this.frameDivisor = new int[this.count];
    // The sprite is loaded in render, so construction needs no image.
    this.sprite = null;
    this.initParticles();
  }

  /**
   * Respawns a particle on the edge it moves away from, at a random point along that edge: top for
   * types 0 to 2 and 6, bottom for 3, left for 4 and right for 5. Unlike initParticles, it also
   * gives the particle a random starting frame.
   */
  private void resetParticle(int idx) {
    switch (this.animType) {
      case 0:
        this.motionType[idx] = 0;
        this.posX[idx] = UiManager.randomRange(0, GameCanvas.screenWidth);
        this.posY[idx] = 0;
        break;
      case 1:
        this.motionType[idx] = 1;
        this.posX[idx] = UiManager.randomRange(0, GameCanvas.screenWidth);
        this.posY[idx] = 0;
        break;
      case 2:
        this.motionType[idx] = 2;
        this.posX[idx] = UiManager.randomRange(0, GameCanvas.screenWidth);
        this.posY[idx] = 0;
        break;
      case 3:
        this.motionType[idx] = 3;
        this.posX[idx] = UiManager.randomRange(0, GameCanvas.screenWidth);
        this.posY[idx] = GameCanvas.screenHeight;
        break;
      case 4:
        this.motionType[idx] = 4;
        this.posX[idx] = 0;
        this.posY[idx] = UiManager.randomRange(0, GameCanvas.screenHeight);
        break;
      case 5:
        this.motionType[idx] = 5;
        this.posX[idx] = GameCanvas.screenWidth;
        this.posY[idx] = UiManager.randomRange(0, GameCanvas.screenHeight);
        break;
      case 6:
        // Type 6 gives each particle its own motion type from randomRange(0, 3), so one emitter
        // mixes several paths.
        this.motionType[idx] = UiManager.randomRange(0, 3);
        this.posX[idx] = UiManager.randomRange(0, GameCanvas.screenWidth);
        this.posY[idx] = 0;
        break;
    }
    this.frameIndex[idx] = UiManager.randomRange(0, this.frameCount);
    this.offset[idx] = randomOffset();
    this.divisor[idx] = UiManager.randomRange(1, 3);
    this.stepSize[idx] = this.randomStep();
    // Faster particles get smaller frame divisors, so their animation advances quicker: a stepSize
    // of 15 gives divisor 1 (a new frame every tick), while a stepSize of 1 gives a divisor from
    // randomRange(7, 12).
    if (this.stepSize[idx] > 14) this.frameDivisor[idx] = 1;
    else if (this.stepSize[idx] > 12) this.frameDivisor[idx] = UiManager.randomRange(1, 2);
    else if (this.stepSize[idx] > 10) this.frameDivisor[idx] = UiManager.randomRange(1, 3);
    else if (this.stepSize[idx] > 6) this.frameDivisor[idx] = UiManager.randomRange(2, 7);
    else if (this.stepSize[idx] > 3) this.frameDivisor[idx] = UiManager.randomRange(4, 9);
    else if (this.stepSize[idx] > 1) this.frameDivisor[idx] = UiManager.randomRange(5, 10);
    else this.frameDivisor[idx] = UiManager.randomRange(7, 12);
  }

  /**
   * Works like resetParticle, but places each particle anywhere on screen rather than on an edge,
   * so the screen is covered from the first frame.
   */
  private void initParticles() {
    for (int i = 0; i < this.count; ++i) {
      switch (this.animType) {
        case 0:
          this.motionType[i] = 0;
          this.posX[i] = UiManager.randomRange(0, GameCanvas.screenWidth);
          this.posY[i] = UiManager.randomRange(0, GameCanvas.screenHeight);
          break;
        case 1:
          this.motionType[i] = 1;
          this.posX[i] = UiManager.randomRange(0, GameCanvas.screenWidth);
          this.posY[i] = UiManager.randomRange(0, GameCanvas.screenHeight);
          break;
        case 2:
          this.motionType[i] = 2;
          this.posX[i] = UiManager.randomRange(0, GameCanvas.screenWidth);
          this.posY[i] = UiManager.randomRange(0, GameCanvas.screenHeight);
          break;
        case 3:
          this.motionType[i] = 3;
          this.posX[i] = UiManager.randomRange(0, GameCanvas.screenWidth);
          this.posY[i] = UiManager.randomRange(0, GameCanvas.screenHeight);
          break;
        case 4:
          this.motionType[i] = 4;
          this.posX[i] = UiManager.randomRange(0, GameCanvas.screenWidth);
          this.posY[i] = UiManager.randomRange(0, GameCanvas.screenHeight);
          break;
        case 5:
          this.motionType[i] = 5;
          this.posX[i] = UiManager.randomRange(0, GameCanvas.screenWidth);
          this.posY[i] = UiManager.randomRange(0, GameCanvas.screenHeight);
          break;
        case 6:
          this.motionType[i] = UiManager.randomRange(0, 3);
          this.posX[i] = UiManager.randomRange(0, GameCanvas.screenWidth);
          this.posY[i] = UiManager.randomRange(0, GameCanvas.screenHeight);
          break;
      }
      this.offset[i] = randomOffset();
      this.divisor[i] = UiManager.randomRange(1, 3);
      this.stepSize[i] = this.randomStep();
      // frameCount is still zero when this runs from the constructor, so every particle starts on
      // frame 0.
      this.frameIndex[i] = 0;
      if (this.stepSize[i] > 14) this.frameDivisor[i] = 1;
      else if (this.stepSize[i] > 12) this.frameDivisor[i] = UiManager.randomRange(1, 2);
      else if (this.stepSize[i] > 10) this.frameDivisor[i] = UiManager.randomRange(1, 3);
      else if (this.stepSize[i] > 6) this.frameDivisor[i] = UiManager.randomRange(2, 7);
      else if (this.stepSize[i] > 3) this.frameDivisor[i] = UiManager.randomRange(4, 9);
      else if (this.stepSize[i] > 1) this.frameDivisor[i] = UiManager.randomRange(5, 10);
      else this.frameDivisor[i] = UiManager.randomRange(7, 12);
    }
  }

  /**
   * The range spans twice the screen height each way. With screenHeight 320 the offset falls
   * between -640 and 640, so a diagonal path can start well off screen.
   */
  private static int randomOffset() {
    return UiManager.randomRange(-(GameCanvas.screenHeight << 1), GameCanvas.screenHeight << 1);
  }

  private int randomStep() {
    return UiManager.randomRange(this.minDelay, this.maxDelay);
  }

  /**
   * Resets the sprite and releases its image from ImageCache. Nulling the field makes the next
   * render load the sprite again.
   */
  public final void release() {
    if (this.sprite != null) {
      this.sprite.reset();
      ImageCache.releaseImage(this.sprite.source);
      this.sprite = null;
    }
  }

  /**
   * While the sprite is missing, render tries Item.iconImages, then the resource /ico_<spriteId>,
   * then asks the server for the image and returns without drawing. The server request is skipped
   * while Item.iconCache already holds a timestamp for the id.
   */
  public final void render(javax.microedition.ui.Graphics g) {
    if (this.sprite == null) {
      this.sprite = (Sprite)Item.iconImages.get(new Integer(this.spriteId));
      if (this.sprite != null) {
        this.frameCount = this.sprite.getFrameCount();
      } else {
        byte[] data = GameCanvas.loadResource("/ico_" + this.spriteId, false);
        if (data != null) {
          this.sprite = new Sprite(data);
          this.frameCount = this.sprite.getFrameCount();
          Item.cacheIcon(this.sprite, this.spriteId);
        }
        if (this.sprite == null) {
          try {
            int imageId = this.spriteId;
            Integer cacheKey = new Integer(imageId);
            if (Item.iconCache.get(cacheKey) == null) {
              DataReader request = new DataReader((byte)21, (byte)55);
              request.writeInt(imageId);
              int result = ConnectTask.executeTask(request);
              // A timestamp is stored only when the result is below Integer.MAX_VALUE; it marks
              // the request as sent, and later calls skip it.
              if (result < Integer.MAX_VALUE) {
                Item.iconCache.put(new Integer(imageId), new Integer((int)System.currentTimeMillis()));
              }
            }
            // Nothing is drawn this frame; each later render call retries the lookup.
            return;
          } catch (Exception ex) {
            ex.printStackTrace();
            return;
          }
        }
      }
    }

    // Records the frame on which this sprite id was last drawn.
    Item.lastUsedTimes.put(this.spriteId, new Long(GameCanvas.frameCounter));

    for (int i = 0; i < this.count; ++i) {
      // With useTiling the frame cycles from frameCounter: frameCounter 37, frameDivisor 4 and
      // frameCount 3 give 37 / 4 = 9, then 9 % 3 = 0. Otherwise the particle's fixed frameIndex is
      // drawn.
      if (this.useTiling)
        this.sprite.draw(g, (int)GameCanvas.frameCounter / this.frameDivisor[i] % this.frameCount, this.posX[i], this.posY[i]);
      else
        this.sprite.draw(g, this.frameIndex[i], this.posX[i], this.posY[i]);

      // The particle moves after it is drawn, so each frame shows the position from the previous
      // step.
      switch (this.motionType[i]) {
        case 0:
          this.posY[i] += this.stepSize[i]; break;
        case 1:
          this.posY[i] += this.stepSize[i]; break;
        case 2:
          this.posY[i] += this.stepSize[i]; break;
        case 3:
          this.posY[i] -= this.stepSize[i]; break;
        case 4:
          this.posX[i] += this.stepSize[i]; break;
        case 5:
          this.posX[i] -= this.stepSize[i]; break;
      }
      // A particle respawns once Y leaves 0..screenHeight, or once X leaves a band reaching one
      // screen width past either side. With a width of 240 that band runs from -240 to 480.
      if (this.posY[i] <= GameCanvas.screenHeight && this.posY[i] >= 0) {
        if (this.posX[i] < -GameCanvas.screenWidth || this.posX[i] > GameCanvas.screenWidth << 1) {
          this.resetParticle(i);
        }
      } else {
        this.resetParticle(i);
      }
    }
  }

  /**
   * Recomputes X from the current Y for motion types 0 and 1, so it must run alongside render for
   * those particles to slide sideways. Types 2 to 5 and particles with X at or below -100 keep
   * their X.
   */
  public final void update() {
    for (int i = 0; i < this.count; ++i) {
      if (this.posX[i] > -100) {
        switch (this.motionType[i]) {
          case 0:
            // Type 0 drifts right as it falls: posY 100, offset -50 and divisor 2 give X 25, and
            // each further 2 pixels of Y add 1 to X.
            this.posX[i] = (this.posY[i] + this.offset[i]) / this.divisor[i];
            break;
          case 1:
            // Type 1 mirrors type 0 and drifts left: offset 300, posY 100 and divisor 2 give X
            // 100, and X shrinks as Y grows.
            this.posX[i] = (this.offset[i] - this.posY[i]) / this.divisor[i];
            break;
        }
      }
    }
  }
}
