/*
 * Holds the screen elements and opponent logic of a quiz-style game as one class whose behaviour
 * is picked by the integer kind set in init. Every panel built through create is put at the head
 * of one static doubly linked list, and updateAll and paintAll walk that list from the head,
 * optionally filtered by kind. A per-frame update advances each panel's view animation and, for
 * kind 2, moves a vertical gauge toward a value read from game state. paint then draws by kind: a
 * backdrop with eight bars, a five-row answer list with blinking highlights and scrolling text,
 * the gauge, or a clipped sprite strip. A second group of methods works on the large stats array
 * of kind 3 panels, using random rolls to decide whether the opponent answers, how long it takes,
 * and which row it picks.
 */
import javax.microedition.lcdui.Graphics;

final class Panel {

  /**
   * Full-redraw request. While GameScreen.state is 9, kinds 0, 2 and 5 only draw when this is set,
   * and kind 5 clears it in some game modes.
   */
  static boolean redrawAll;
  /**
   * One-shot flag read by the kind 1 list while drawing rows; the list clears it at the end of
   * each active paint.
   */
  static boolean redrawOne;

  static {
    redrawAll = false;
    redrawOne = false;
  }

  /**
   * Per-row marks for the kind 1 list. Drawing a highlighted row sets its entry to 1, and in state
   * 9 without redrawOne an unhighlighted row's mark is cleared again. The static block at the end
   * of the class sizes it to ten entries.
   */
  static int[] drawn;
  /**
   * When true, update leaves a finished animation alone. When false, update restarts the default
   * sequence in index. playOnce sets it and playLoop clears it.
   */
  boolean suspended;
  /**
   * next and prev link panels into the list that starts at head.
   */
  Panel next;
  Panel prev;
  static Panel head;
  /**
   * Selects the behaviour of init, update, paint and reset. An unknown value becomes -1, and
   * update then unlinks the panel.
   */
  int kind;
  public int posX;
  public int posY;
  /**
   * Animation object that gives the panel its sprite. Kinds 5 and 7 never create one, so it stays
   * null for them.
   */
  SoundManager view;
  /**
   * Default sequence that resetSprite returns to.
   */
  int index;
  public boolean active;
  /**
   * Layout depends on kind. For kind 2, [0] picks a group of four sprite frames, [1] is the
   * maximum value, [2] is the animation phase, [3] the previous level, [4] the reached level and
   * [5] the current value. Kind 3 uses 28 entries, read by the opponent methods below.
   */
  public int[] stats;
  /**
   * For kind 2 gauges up to 25 units, the filled height in pixels. For larger maxima it only
   * signals the full marker.
   */
  public int barLevel;
  public boolean finished;
  /**
   * Kind 2 stores the frame duration of sequence index+1 minus one here. computeAnswerTime stores
   * an answer time, or -1 when the panel will not answer.
   */
  public int limit;
  /**
   * Kind 1 list geometry: cursor is the selected row, rowHeight is the base x offset of each row
   * strip, and topMargin is the y of row 0.
   */
  public int cursor;
  public int rowCount;
  public int rowHeight;
  public int topMargin;
  public boolean highlighted;
  /**
   * For kind 2 gauges, parent.parent is compared with GameScreen.players[0] to tell whose gauge it
   * is. setActive and findSlot match slots by this field.
   */
  public Panel parent;

  static void setRedrawAll(boolean value) {
    redrawAll = value;
  }

  static void setRedrawOne(boolean value) {
    redrawOne = value;
  }

  final void paint() {
    // Inactive panels draw nothing, except the kind 1 list, which still paints its inactive
    // backdrop.
    if (!active && kind != 1) return;
    
    switch (kind) {
    default:
        return;
        
    case 0:
        // In state 9 the view is only re-rendered on a full redraw. In every other state it
        // renders each frame.
        if (GameScreen.state != 9 || redrawAll) {
            view.render();
        }
        
        if (GameCanvas.loopState == 49) return;

        // The state is captured before the bars and chunk read run, so check3 below can tell
        // whether this paint began in state 9.
        boolean wasState9 = GameScreen.state == 9;
        if (wasState9) {
            if (!redrawAll) return;
        }
        
        // Each of the eight bars is advanced by the frame delta and drawn. In state 9 this runs
        // only during a full redraw.
        for (int i = 0; i < 8; i++) {
            GameScreen.bars[i].advance(GameCanvas.frameDelta);
            GameScreen.bars[i].render();
        }
        
        if (GameScreen.state == 9) {
            boolean loadSafe = (GameScreen.gameMode == 2 || GameScreen.gameMode == 5 || GameScreen.gameMode == 6);
            if (loadSafe && GameScreen.continueFlag) {
                // Any exception from the header read is swallowed, so a failed read does not stop
                // the frame from drawing.
                try { GameScreen.readChunkHeader(); } catch (Exception e) {}
            }
        }
        
        if (GameScreen.gameMode == 2) {
            boolean check1 = GameScreen.state == 17 && GameScreen.subState >= 103 && GameScreen.subState <= 106;
            boolean check2 = GameScreen.state == 26;
            // the extra focus check only applies when the panel was drawn in state 9
            boolean check3 = GameScreen.state == 27 && (!wasState9 || GameScreen.focusIndex == 10);
            
            if (check1 || check2 || check3) {
                // With settings shown the dialog is pinned at x=88 and moves vertically by
                // cursorX2. Otherwise it moves horizontally at y=189.
                if (GameScreen.showSettings) GameScreen.dialogA.setPosition(88, GameScreen.cursorX2);
                else GameScreen.dialogA.setPosition(GameScreen.cursorX2, 189);
                
                GameScreen.dialogA.advance(GameCanvas.frameDelta);
                GameScreen.dialogA.render();
            }
        }
        break;
        
    case 1:
        if (!active) GameCanvas.graphics.drawImage(GameScreen.listBackdrop, 0, 0, 0);
        else GameCanvas.graphics.drawImage(GameScreen.activeListBackdrop, 0, 0, 0);
        
        if (active) {
            boolean isBonus = GameScreen.isBonusRound();
            
            if (isBonus) {
                int hdrY = topMargin;
                // Header row centre: top margin plus half the frame height plus 2. For example,
                // topMargin 6 and a 16-pixel frame give 6 + 8 + 2 = 16.
                int txtY = hdrY + (view.sprite.getFrameHeight(1) >> 1) + 2;
                txtY -= (GameScreen.codeChar == '0' || GameScreen.codeChar == 'r') ? 0 : 0; 
                
                int state = GameScreen.state;
                
                // The header is drawn centred at x=88 by the same call in each of these three
                // branches.
                if (state == 9) {
                    if (redrawOne) {
                        try { GameScreen.drawUpperText(0, GameScreen.rowTexts[0], 88, txtY, Graphics.HCENTER | Graphics.VCENTER); } catch (Exception e) {}
                    } else {
                        try { GameScreen.drawUpperText(0, GameScreen.rowTexts[0], 88, txtY, Graphics.HCENTER | Graphics.VCENTER); } catch (Exception e) {}
                    }
                } else {
                    try { GameScreen.drawUpperText(0, GameScreen.rowTexts[0], 88, txtY, Graphics.HCENTER | Graphics.VCENTER); } catch (Exception e) {}
                }
            }

            // In a bonus round row 0 is the header drawn above, so the loop starts at row 1.
            int rowStart = GameScreen.isBonusRound() ? 1 : 0;
            
            for (int i = rowStart; i < rowCount; i++) {
                // focused and selected rows blink with the frame timer
                if (i == GameScreen.focusRow && highlighted && (GameCanvas.frameTime & 1023L) < 512L) {
                    drawRow(3, i);
                    drawn[i] = 1;
                } else if (i == cursor && !highlighted) {
                    drawRow(2, i);
                    drawn[i] = 1;
                } else if (i == cursor && highlighted && (GameCanvas.frameTime & 1023L) < 512L) {
                    drawRow(4, i);
                    drawn[i] = 1;
                } else {
                    // Only in state 9 without a one-row redraw does an unhighlighted row lose its
                    // mark.
                    if (GameScreen.state == 9 && drawn[i] > 0 && !redrawOne) {
                        drawn[i] = 0;
                    }
                }
                
                String displayText;
                if (GameScreen.rowTexts[i] == null) displayText = "NULL";
                else displayText = GameScreen.rowTexts[i];
                
                try {
                    int textBaseY = topMargin + i * view.sprite.getFrameHeight(1);
                    int drawY = textBaseY + (view.sprite.getFrameHeight(1) >> 1) + 2;
                    
                    // This cancels the +2 above, so rows are centred on textBaseY plus half the
                    // frame height.
                    drawY -= 2; 

                    if (i == 0) {
                        if (GameScreen.difficulty3 == 1) {
                            if (GameScreen.autoPlay) {
                                drawY -= 2;
                            }
                        }
                    }
                    
                    // Text is fitted to a 117-pixel column, which is the width of the clip window
                    // used for scrolling below.
                    String truncated = GameScreen.truncateText(GameScreen.textFont, displayText, 117, true);
                    int txtY = drawY; 

                    if (GameScreen.textTruncated) {
                        if (i == cursor) {
                            // scroll the full text of the selected row through a clipped window
                            int rawWidth = GameScreen.textFont.measureText(displayText);
                            int loopPoint = 60 + Sprite.getTextWidth() - 117;
                            // Scroll pixels per frame: 51 divided by frames per second. For
                            // example, frameDelta 50 gives 51 / (1000 / 50) = 51 / 20 = 2.
                            int speed = 51 / (1000 / GameCanvas.frameDelta);
                            
                            GameScreen.textScroll += speed;
                            // The scroll position wraps at 60 + W - 117, where W is the value
                            // Sprite.getTextWidth() returns.
                            GameScreen.textScroll %= loopPoint;

                            int textWidth = GameScreen.textFont.measureText(displayText);
                            // The first 30 scroll units hold the text at its start. Then it moves
                            // left until the offset reaches W + 10 - 117, and it holds there until
                            // the wrap. For example, W = 200 gives a wrap at 143: offset 0 until
                            // 30, rising to 93 at 123, then held until 142.
                            int offset = GameCanvas.minInt(GameCanvas.maxInt(0, GameScreen.textScroll - 30), Sprite.getTextWidth() + 10 - 117);
                            int x = 30 - offset;

                            int clipY = txtY;
                            // The clip limits the moving text to x 30..147. It is reset to the
                            // full 176x220 screen right after drawing.
                            GameCanvas.setClip(30, 0, 117, 220);
                            GameScreen.drawTextFor(0, displayText, x, clipY, Graphics.VCENTER);
                            GameCanvas.setClip(0, 0, 176, 220);
                            
                            // The row below the scrolling row is also marked as drawn.
                            drawn[i + 1] = 1;
                        } else {
                            int clipY = txtY;
                            // Truncated rows that are not selected are left-aligned at x=30. Rows
                            // that fit are centred at x=88.
                            GameScreen.drawTextFor(0, truncated, 30, clipY, Graphics.VCENTER);
                        }
                    } else {
                        int clipY = txtY;
                        GameScreen.drawTextFor(0, displayText, 88, clipY, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    if (i == cursor) {
                        if (GameScreen.activeSlot == 0) {
                            // The cursor icon moves two pixels right per row and sits four pixels
                            // above the text centre. It only shows while activeSlot is 0.
                            GameScreen.cursorIcon.setPosition(13 + i * 2, drawY - 4);
                            GameScreen.cursorIcon.render();
                        }
                    }
                    
                    GameCanvas.setClip(0, 0, 176, 220);
                    
                    // Marks the row held in GameScreen.rightRow with a blinking square, which is
                    // visible while bit 64 of frameTime is clear. It is a black 8x8 square with a
                    // green 6x6 square inset by one pixel.
                    if (GameScreen.cheatUnlocked && (GameCanvas.frameTime & 64L) == 0L) {
                        int targetY = topMargin + GameScreen.rightRow * view.sprite.getFrameHeight(1) + 2 + (view.sprite.getFrameHeight(1) >> 1);
                        
                        GameCanvas.setColor(0);
                        GameCanvas.fillRectOrImage(10, targetY - 4, 8, 8);
                        GameCanvas.setColor(65280);
                        GameCanvas.fillRectOrImage(11, targetY - 3, 6, 6);

                    }
                } catch (Exception e) {}
            }
            
            // Clearing here makes redrawOne last for exactly one active list paint.
            redrawOne = false;
        }
        
        // Drawn for active and inactive lists alike, after the rows, so it sits on top of them.
        view.sprite.drawFrame(GameCanvas.graphics, 0, 0, 2, 0, 0);
        GameCanvas.setClip(0, 0, 176, 220);
        break;
        
    case 2:
        // vertical gauge filled upward from posY
        if (GameScreen.state == 9) {
            if (!redrawAll) return;
            
            if (view == null) return;
            Sprite spr = view.sprite;
            
            spr.drawFrameSimple(GameCanvas.graphics, 1, posX, posY, 0);
            
            int frameIdx = 5 + stats[0] * 4;
            
            // Above 25 units the gauge is a continuous 40-pixel column scaled by value/max. For
            // example, max 30 and value 15 give a fill top at posY - 20.
            if (stats[1] > 25) {
                int rel = posY - 40 * stats[5] / stats[1];
                int y = posY;
                int totalScore = posY - 40;
                
                // Background frame 4 is stamped once per pixel from posY up to posY-38.
                while (y > totalScore + 1) {
                    spr.drawFrameSimple(GameCanvas.graphics, 4, posX, y, 0);
                    y--;
                }
                
                int fullMark = frameIdx;
                if (stats[5] > 0) {
                   spr.drawFrameSimple(GameCanvas.graphics, fullMark + 2, posX, posY, 0);
                }
                
                y = posY;
                while (y > rel) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark, posX, y, 0);
                    y--;
                }
                
                spr.drawFrameSimple(GameCanvas.graphics, 0, posX, totalScore + 1, 0);
                GameScreen.drawDigits(posX, totalScore + 1, stats[5], stats[0], true);
                
                // Shows the full marker when barLevel equals the maximum.
                if (barLevel == stats[1]) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark + 3, posX, totalScore + 1, 0);
                }
                
            } else {
                // At 25 units or fewer, each unit gets step = 40 / max pixels. For example, max 5
                // gives step 8 and a height of 40, while max 7 gives step 5 and a height of 35.
                int step = 40 / stats[1];
                int rel = posY - barLevel;
                int totalScore = posY - stats[1] * step;
                
                int y = posY;
                int relY = posY;
                
                int count = 0;
                while (y > totalScore) {
                    // Background frames 2 and 4 alternate in bands about one step tall.
                    if (count % (step * 2) > step) {
                        spr.drawFrameSimple(GameCanvas.graphics, 2, posX, y, 0);
                    } else {
                        spr.drawFrameSimple(GameCanvas.graphics, 4, posX, y, 0);
                    }
                    y--;
                    count++;
                }
                
                int fullMark = frameIdx;
                // The bottom cap appears once barLevel is above zero.
                if (rel < relY) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark + 2, posX, posY, 0);
                }
                
                y = posY;
                while (y > rel) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark, posX, y, 0);
                    y--;
                }
                
                spr.drawFrameSimple(GameCanvas.graphics, 0, posX, totalScore, 0);
                GameScreen.drawDigits(posX, totalScore, stats[5], stats[0], true);
                
                // The full marker needs the value at maximum and the bar settled at the reached
                // level in stats[4], so it is not drawn while update is still blinking the bar.
                if (stats[5] == stats[1] && barLevel == stats[4]) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark + 3, posX, totalScore, 0);
                }
                
                fullMark++;
                int ty = posY - step;
                
                // Below 3 pixels per unit the ticks would touch, so only one tick is drawn, at the
                // fill top. Otherwise filled units get tick frame +1 and empty ones frame 3.
                if (step < 3) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark, posX, rel, 0);
                } else {
                    while (ty > totalScore) {
                        if (ty >= rel) {
                            spr.drawFrameSimple(GameCanvas.graphics, fullMark, posX, ty, 0);
                        } else {
                            spr.drawFrameSimple(GameCanvas.graphics, 3, posX, ty, 0);
                        }
                        ty -= step;
                    }
                }
            }
            
        } else {
            // Draws the same gauge as the state 9 branch above, but without waiting for a full
            // redraw.
            if (view == null) return;
            Sprite spr = view.sprite;
            
            spr.drawFrameSimple(GameCanvas.graphics, 1, posX, posY, 0);
            
            int frameIdx = 5 + stats[0] * 4;
            
            if (stats[1] > 25) {
                int rel = posY - 40 * stats[5] / stats[1];
                int y = posY;
                int totalScore = posY - 40;
                
                while (y > totalScore + 1) {
                    spr.drawFrameSimple(GameCanvas.graphics, 4, posX, y, 0);
                    y--;
                }
                
                int fullMark = frameIdx;
                if (stats[5] > 0) {
                   spr.drawFrameSimple(GameCanvas.graphics, fullMark + 2, posX, posY, 0);
                }
                
                y = posY;
                while (y > rel) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark, posX, y, 0);
                    y--;
                }
                
                spr.drawFrameSimple(GameCanvas.graphics, 0, posX, totalScore + 1, 0);
                GameScreen.drawDigits(posX, totalScore + 1, stats[5], stats[0], true);
                
                if (barLevel == stats[1]) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark + 3, posX, totalScore + 1, 0);
                }
                
            } else {
                int step = 40 / stats[1];
                int rel = posY - barLevel;
                int totalScore = posY - stats[1] * step;
                
                int y = posY;
                int relY = posY;
                
                int count = 0;
                while (y > totalScore) {
                    if (count % (step * 2) > step) {
                        spr.drawFrameSimple(GameCanvas.graphics, 2, posX, y, 0);
                    } else {
                        spr.drawFrameSimple(GameCanvas.graphics, 4, posX, y, 0);
                    }
                    y--;
                    count++;
                }
                
                int fullMark = frameIdx;
                if (rel < relY) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark + 2, posX, posY, 0);
                }
                
                y = posY;
                while (y > rel) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark, posX, y, 0);
                    y--;
                }
                
                spr.drawFrameSimple(GameCanvas.graphics, 0, posX, totalScore, 0);
                GameScreen.drawDigits(posX, totalScore, stats[5], stats[0], true);
                
                if (stats[5] == stats[1] && barLevel == stats[4]) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark + 3, posX, totalScore, 0);
                }
                
                fullMark++;
                int ty = posY - step;
                
                if (step < 3) {
                    spr.drawFrameSimple(GameCanvas.graphics, fullMark, posX, rel, 0);
                } else {
                    while (ty > totalScore) {
                        if (ty >= rel) {
                            spr.drawFrameSimple(GameCanvas.graphics, fullMark, posX, ty, 0);
                        } else {
                            spr.drawFrameSimple(GameCanvas.graphics, 3, posX, ty, 0);
                        }
                        ty -= step;
                    }
                }
            }
        }
        break;
        
    case 7:
        // Kind 7 draws nothing. During an animation it only calls GameScreen.shiftKeyState, and
        // only when button rectangles exist.
        if (GameScreen.animating) {
            if (GameScreen.buttonRects != null) {
                GameScreen.shiftKeyState();
            }
        }
        return;
        
    case 3:
        // Shows "!" 52 pixels above the panel for stats[27] paints, counting down once per paint.
        // Having no break, it then falls into the strip drawing below.
        if (stats[27] > 0) {
            try { GameScreen.drawTextAt(0, "!", posX, posY - 52, 0); } catch (Exception e) {}
            stats[27]--;
        }
        
    case 4:
    case 6:
    case 8:
    case 9:
        // The clip is the strip from y=94 to the bottom of the 220-pixel screen (94 + 126 = 220).
        int stripY = 94;
        int stripHeight = 126;
        GameCanvas.setClip(0, stripY, 176, stripHeight);
        if (view != null) view.render();
        GameCanvas.setClip(0, 0, 176, 220);
        break;
        
    case 5:
        // Outside state 9 the record store is closed on every paint. In state 9 it is closed only
        // on a full redraw, which is then cleared except in modes 1 and 2, and mode 6 returns
        // first.
        if (GameScreen.state == 9) {
           if (redrawAll) {
               GameScreen.closeRecordStore();
               if (GameScreen.gameMode != 1 && GameScreen.gameMode != 2) {
                   if (GameScreen.gameMode == 6) return;
                   redrawAll = false;
               }
           }
        } else {
            GameScreen.closeRecordStore();
        }
        break;
    }

}

  private void drawRow(int col, int row) {
    // Each row strip starts one pixel further right than the row above it.
    int baseX = rowHeight + row;
    int baseY;
    
    if (GameScreen.codeChar == '7' || GameScreen.codeChar == '9' || GameScreen.codeChar == 'd' || GameScreen.codeChar == 'k') {
        baseY = topMargin + row * view.sprite.getFrameHeight(1);
    } else {
        baseY = topMargin + row * view.sprite.getFrameHeight(1) + 2;
    }
    
    int offset = 0;
    // Rows narrow by two tiles per row. Codes '9' and 'k' remove 9 tiles, and codes '0' and 'r'
    // add 24. For example, row 2 with code '9' gives 96 - 4 - 9 = 83 middle tiles.
    int limit = 96 - row * 2;
    
    boolean shiftCondition = (GameScreen.codeChar == '9' || GameScreen.codeChar == 'k');
    if (!shiftCondition) {
        shiftCondition = (GameScreen.codeChar == '0' || GameScreen.codeChar == 'r');
        if (shiftCondition) offset += -24;
    } else {
        offset += 9;
    }
    
    int pos = limit - offset;
    
    // Left cap, a run of middle tiles each advanced by the width of frame 5, then the cap drawn
    // again with transform 1 at the end.
    view.sprite.drawFrame(GameCanvas.graphics, 0, col, baseX, baseY, 0);
    
    int currentX = baseX + view.sprite.getFrameWidth(1);
    int repeats = pos;
    
    if (repeats > 0) {
        do {
            view.sprite.drawFrame(GameCanvas.graphics, 0, col + 4, currentX, baseY, 0);
            currentX += view.sprite.getFrameWidth(5);
            repeats--;
        } while (repeats > 0);
    }
    
    view.sprite.drawFrame(GameCanvas.graphics, 0, col, currentX, baseY, 1);
}

  final void update() {
    if (view != null) {
        // When the view's sequence finishes it goes back to the default sequence, unless playOnce
        // set suspended.
        view.advance(GameCanvas.frameDelta);
        boolean finished = view.isFinished();
        if (finished) {
            if (!suspended) {
                resetSprite();
            }
        }
    }

    switch (kind) {
        case 8:
        case 1:
        case 6:
        case 3:
        case 4:
        case 0:
            return;

        case 5:
            return;

        case 7:
            return;

        case 2:
            // Kind 2 gauges only track values while active.
            if (!active) return;
            
            int val = 0;
            switch (GameScreen.gameMode) {
                case 0:
                    // Gauge source by mode. Modes 0 and 1 read stats[24] or stats[25] of the owner
                    // two levels up. Modes 2 and 7 read focusIndex or combo for the first player
                    // and missCount for the other. Mode 6 reads the first player's stats[24],
                    // capped at 40.
                    if (parent != null && parent.parent != null) {
                        val = parent.parent.stats[24];
                    }
                    break;
                case 1:
                    if (parent != null && parent.parent != null) {
                        val = parent.parent.stats[25];
                    }
                    break;
                case 2:
                case 7:
                    if (parent != null) {
                        if (parent.parent == GameScreen.players[0]) {
                            if (GameScreen.gameMode == 2 || !GameScreen.comboMode) {
                                val = GameScreen.focusIndex;
                            } else {
                                val = GameScreen.combo;
                            }
                        } else {
                            val = GameScreen.missCount;
                        }
                    }
                    break;
                case 6:
                    if (parent != null) {
                        if (parent.parent == GameScreen.players[0]) {
                            val = GameScreen.players[0].stats[24];
                            if (val > 40) {
                                val = 40;
                                if (barLevel >= 40) barLevel = 39;
                            }
                        } else {
                            val = GameScreen.missCount;
                        }
                    }
                    break;
            }
            
            stats[5] = val;
            
            // Continuous gauges only need the value. When it rises above the last seen value in
            // stats[3], the gauge effect plays at the new fill top.
            if (stats[1] > 25) {
                int targetY = posY - 40 * stats[5] / stats[1];
                if (stats[3] != val) {
                    if (stats[3] < val) {
                        GameScreen.gaugeEffect.view.setPosition(posX, targetY);
                        GameScreen.gaugeEffect.playLoop(stats[0], 1);
                    }
                    stats[3] = val;
                }
            } else {
                // Phases of stats[2]: 0 idle, 1 rising and 2 holding. A drop in value snaps
                // barLevel down at once.
                if (stats[2] < 2) {
                    int h = 40 / stats[1];
                    int target = val * h;
                    
                    if (target < barLevel) {
                        barLevel = target;
                        return;
                    }
                    
                    if (target > barLevel) {
                        if (stats[2] == 0) {
                            stats[3] = barLevel;
                            stats[2] = 1;
                        }
                        
                        // Rise speed is frameDelta * h / 400 pixels with a minimum of 1. For
                        // example, frameDelta 50 and h 8 give 1 pixel per frame.
                        int speed = GameCanvas.frameDelta * h / 400;
                        if (speed < 1) speed = 1;
                        
                        barLevel += speed;
                        if (barLevel > target) barLevel = target;
                        
                        // On reaching the target, the bar records the reached level, starts a
                        // 1500-tick hold and plays the effect. The effect is skipped in state 0
                        // and for the opponent's gauge in modes 2 and 6.
                        if (target == barLevel && barLevel > 0) {
                            stats[2] = 2;
                            stats[4] = barLevel;
                            GameScreen.holdTimer = 1500L;
                            
                            if (GameScreen.state != 0) {
                                if ((GameScreen.gameMode == 2 || GameScreen.gameMode == 6) && parent.parent != GameScreen.players[0]) {
                                    return;
                                }
                                
                                GameScreen.gaugeEffect.view.setPosition(posX, posY - barLevel);
                                GameScreen.gaugeEffect.playLoop(stats[0], 1);
                            }
                        }
                    }
                } else {
                    // blink between the new and previous level while the hold timer runs
                    if ((GameScreen.holdTimer % 200L) < 100L) {
                        if (barLevel != stats[4]) {
                            barLevel = stats[4];
                        } else {
                            barLevel = stats[3];
                        }
                        
                        // Once holdTimer goes negative, Java's remainder is zero or negative, so
                        // the window test above passes. The hold therefore ends on the first
                        // update after the timer runs out.
                        if (GameScreen.holdTimer <= 0L) {
                            stats[2] = 0;
                            barLevel = stats[4];
                        }
                    }
                    GameScreen.holdTimer -= GameCanvas.frameDelta;
                }
            }
            return;

        case 9:
            // Kind 9 follows the first player's position and activity, but stays inactive in modes
            // 6 and 7.
            if (GameScreen.players[0] != null) {
                setPosition(GameScreen.players[0].posX, GameScreen.players[0].posY);
                boolean enabled = GameScreen.players[0].active;
                enabled = enabled && GameScreen.gameMode != 6;
                enabled = enabled && GameScreen.gameMode != 7;
                active = enabled;
            }
            return;

        case -1:
            // Panels left with an unknown kind by init remove themselves on their first update.
            unlink();
            return;
    }
}

  final void loadStats(int[] data) {
    // Copies the first 20 entries of data, so stats must hold at least 20 entries, as kind 3's 28
    // do.
    GameCanvas.copyArray(data, 0, stats, 0, 20);
  }

  final void computeAnswerTime(int playerScore, boolean knows) {
     // With two or fewer open rows the answer is treated as known.
     if (GameScreen.openRows <= 2) knows = true;
     
     int chance = 0;
     int roll = 0;
     
     if (!knows) {
        // Shift binds looser than +, so this is the average of the genre stat and decade stat,
        // times 10. Bonus limit, rating (stats[17]) and the score gap then adjust it. For example,
        // stats 600 and 400 with bonusLimit 500, rating 500 and equal scores give 5000.
        int skill = (getBaseStat(GameScreen.genreIndex) + stats[7 + GameScreen.decadeIndex] >> 1) * 10;
        skill += 5 * (500 - GameScreen.bonusLimit);
        skill += 5 * (stats[17] - 500);
        skill += (playerScore - stats[24]) * 625;
        
        int catchUp = 0;
        // Catch-up closes a quarter of the gap to 10000 with four open rows and half with three.
        // 5000 becomes 6250 with four rows. The chance is then clamped to 500..9500 against a roll
        // on 0..10001.
        if (GameScreen.openRows == 4) {
            catchUp = 10000 - skill >> 2;
        } else if (GameScreen.openRows == 3) {
            catchUp = 10000 - skill >> 1;
        }
        
        chance = skill + catchUp;
        
        if (chance < 500) chance = 500;
        if (chance > 9500) chance = 9500;
        
        roll = GameCanvas.randomRange(0, 10001);
     }
     
     // Mode 1 always answers. A failed roll sets limit to -1.
     if (knows || roll <= chance || GameScreen.gameMode == 1) {
        limit = 1000;
        
        if (GameScreen.difficulty3 == 1 && GameScreen.autoPlay) {
             limit -= 3000;
        }
        
        // Time is 1000 (minus 3000 in auto-play at difficulty3 1). Each term is centred on 2500
        // before adding, so average stats of 500, bonusLimit 500 and rating 500 add nothing. The
        // score gap and stats[22] are then added, and the result is clamped to 500..8000.
        limit += ((getBaseStat(GameScreen.genreIndex) + stats[7 + GameScreen.decadeIndex] >> 1) * 10 >> 1) - 2500;
        limit -= (GameScreen.bonusLimit * 10 >> 1) - 2500;
        limit += (stats[17] * 10 >> 1) - 2500;
        limit += (playerScore - stats[24]) * 625;
        limit += stats[22] * 100 / 100;
        
        if (limit > 8000) {
            limit = 8000;
            return;
        } else if (limit < 500) {
            limit = 500;
            return;
        }
     } else {
        limit = -1;
     }
  }

  final int getStat(int idx) {
    return stats[7 + idx];
  }

  final int getBaseStat(int idx) {
    // Indices 0 to 6 read stats directly. Index 7 has no stored value and counts as 500.
    if (idx == 6) return stats[6];
    if (idx == 7) return 500;
    return stats[0 + idx];
  }

  final int getRating() {
    return stats[17];
  }

  final int getBonus() {
    return stats[19];
  }

  final int getPenalty() {
    return stats[18];
  }

  final int chooseTarget(int minVal, int maxVal) {
    // A single open row must be the right one.
    if (GameScreen.openRows == 1) {
        return GameScreen.rightRow;
    }
    
    if (minVal > maxVal) minVal = maxVal;
    
    // The time term works out to 100 * (3000 - stateTime) * 16 / 7000 >> 8, which is only a few
    // points. For example, stateTime 1000 gives 1 and stateTime 10000 gives -7, which the else
    // branch subtracts, adding 7.
    int bonus = (getBaseStat(GameScreen.genreIndex) + stats[7 + GameScreen.decadeIndex] >> 1) * 10;
    bonus += 5 * (500 - GameScreen.bonusLimit);
    
    int timeNorm = 100 * (3000 - GameScreen.stateTime);
    int timeBias = timeNorm << 4;
    timeBias /= 7000;
    
    int timeFactor = timeBias >> 8;
    int finalBonus;
    
    if (GameScreen.stateTime < 3000) {
        finalBonus = bonus + timeFactor;
    } else {
        finalBonus = bonus - timeFactor;
    }
    
    if (GameScreen.openRows < 5) {
        finalBonus += 1000;
    }
    
    if (finalBonus < minVal) finalBonus = minVal;
    if (finalBonus > maxVal) finalBonus = maxVal;
    
    int roll = GameCanvas.randomRange(0, 10001);
    
    // A positive stats[21], raised by applyDelta, lowers the effective roll by 100 per unit and so
    // makes the right answer likelier.
    if (roll - stats[21] * 100 <= finalBonus) {
        return GameScreen.rightRow;
    }
    
    // otherwise pick a random row that is neither the right one nor closed
    int targetIdx = GameCanvas.randomRange(0, GameScreen.openRows - 1);
    // Scans rows from 0, or 1 in a bonus round, through 4. It skips the right row and rows set in
    // doneMask, and returns the open wrong row at position targetIdx. It returns 0 if the scan
    // runs out.
    int jdx = !GameScreen.isBonusRound() ? 0 : 1;
    
    for (; jdx < 5; jdx++) {
        if (jdx != GameScreen.rightRow) {
            if ((GameScreen.doneMask & (1 << jdx)) == 0) {
                if (targetIdx <= 0) {
                    return jdx;
                }
                targetIdx--;
            }
        }
    }
    
    return 0;
  }

  static int randomIndex() {
    // Row 0 is excluded in a bonus round, where it holds the header.
    return GameCanvas.randomRange(!GameScreen.isBonusRound() ? 0 : 1, 5);
  }

  public final void applyDelta(int speedDelta, int accDelta, int powerDelta) {
    int frameCount = stats[22];
    int weight = stats[21];
    int mass = stats[23];
    
    // Each effect grows only while it has the same sign as the delta, or is zero. A delta of the
    // opposite sign resets it to zero without applying. For example, stats[22] 2000 with
    // speedDelta -1 becomes 0, and a second -1 makes it -1000.
    if (speedDelta > 0) {
        if (frameCount >= 0) frameCount += 1000 * speedDelta;
        else frameCount = 0;
    } else if (speedDelta < 0) {
        if (frameCount <= 0) frameCount += 1000 * speedDelta;
        else frameCount = 0;
    }
    
    if (accDelta > 0) {
        if (weight >= 0) weight += 5 * accDelta;
        else weight = 0;
    } else if (accDelta < 0) {
        if (weight <= 0) weight += 5 * accDelta;
        else weight = 0;
    }
    
    if (powerDelta > 0) {
        if (mass >= 0) mass += 10 * powerDelta;
        else mass = 0;
    } else if (powerDelta < 0) {
        if (mass <= 0) mass += 10 * powerDelta;
        else mass = 0;
    }
    
    stats[22] = frameCount;
    stats[21] = weight;
    stats[23] = mass;
  }

  public final void resetEffects() {
    stats[21] = 0;
    stats[22] = 0;
    stats[23] = 0;
    // Clearing the effects also drops any pending message by setting both its slot and argument to
    // -1.
    GameScreen.showMessageSlot = -1;
    GameScreen.messageArg = -1;
  }

  public final void decayEffects() {
    // Moves each effect one unit toward zero, using the same unit sizes as applyDelta: 10, 5 and
    // 1000.
    if (stats[23] < 0) stats[23] += 10;
    else if (stats[23] > 0) stats[23] -= 10;
    
    if (stats[21] < 0) stats[21] += 5;
    else if (stats[21] > 0) stats[21] -= 5;
    
    if (stats[22] > 0) stats[22] -= 1000;
    else if (stats[22] < 0) stats[22] += 1000;
  }

  Panel() {
    super();
    index = 0;
    parent = null;
  }

  static Panel create(int kind, Sprite lay, int[] params) {
    // init runs before linking, so the list never holds a panel whose kind has not been set.
    // Because panels go in at the head, the newest panel is updated and painted first, and older
    // panels paint over it.
    Panel p = new Panel();
    p.init(kind, lay, params);
    linkFirst(p);
    return p;
  }

  // prepend to the global doubly linked list of panels
  private static void linkFirst(Panel obj) {
    Panel f = head;
    obj.prev = null;
    obj.next = f;
    head = obj;
    if (f != null) f.prev = obj;
  }

  static void removeAll() {
    while (head != null) head.unlink();
  }

  static void updateAll(int filter) {
    Panel curr = head;
    while (curr != null) {
        // A negative filter selects every kind. next is read after update, so a panel that unlinks
        // itself there still leads on to the rest of the list.
        if (filter < 0 || curr.kind == filter) curr.update();
        curr = curr.next;
    }
  }

  static void paintAll(int filter) {
    Panel curr = head;
    while (curr != null) {
        if (filter < 0 || curr.kind == filter) curr.paint();
        curr = curr.next;
    }
  }

  final void playLoop(int idx, int loops) {
    int len = view.getLength();
    // An out-of-range sequence falls back to the default sequence. A valid one plays and, once
    // finished, is replaced by the default in update.
    if (len <= idx) { resetSprite(); return; }
    suspended = false;
    view.startSequence(idx, loops);
  }

  final void playOnce(int idx, int loops) {
    int len = view.getLength();
    // An out-of-range sequence is ignored. A valid one stays on its last state after finishing,
    // because suspended is set.
    if (len <= idx) return;
    suspended = true;
    view.startSequence(idx, loops);
  }

  final void resetSprite() {
    view.startSequence(index, -1);
  }

  final void setPosition(int cx, int cy) {
    posX = cx;
    posY = cy;
    // The view, when there is one, moves with the panel.
    if (view != null) view.setPosition(posX, posY);
  }

  final void setActive(boolean state) {
    int i = 0;
    // Searches the four entries of GameScreen.slots for the first one owned by this panel. No
    // match leaves everything unchanged.
    while (i < 4) {
        if (this == GameScreen.slots[i].parent) {
            GameScreen.slots[i].active = state;
            return;
        }
        i++;
    }
  }

  final int findSlot() {
    int i = 0;
    while (i < 4) {
        if (this == GameScreen.slots[i].parent) return i;
        i++;
    }
    return -1;
  }

  private void init(int type, Sprite blueprint, int[] params) {
    kind = type;
    
    switch (kind) {
        case 0:
            index = params[0];
            posX = params[1];
            posY = params[2];
            view = new SoundManager(blueprint, posX, posY);
            view.startSequence(index, -1);
            barLevel = 0;
            break;
            
        case 1:
            index = params[0];
            posX = params[1];
            posY = params[2];
            view = new SoundManager(blueprint, posX, posY);
            view.startSequence(index, -1);
            rowCount = 5;
            cursor = 1;
            rowHeight = 8;
            topMargin = 6;
            // The list's top margin is 6 for codes '9' and 'k' and 5 for all others.
            boolean condition = (GameScreen.codeChar == '9' || GameScreen.codeChar == 'k');
            if (!condition) topMargin -= 1;
            break;
            
        case 2:
            index = params[0];
            posX = params[1];
            posY = params[2];
            view = new SoundManager(blueprint, posX, posY);
            // The following sequence is started only to read its frame duration into limit, then
            // the default sequence takes over. The gauge defaults to five units.
            view.startSequence(index + 1, 1);
            limit = view.getFrameDuration();
            limit = limit - 1;
            view.startSequence(index, -1);
            stats = new int[6];
            stats[1] = 5;
            stats[5] = 0;
            break;
            
        case 3:
            index = params[0];
            posX = params[1];
            posY = params[2];
            view = new SoundManager(blueprint, posX, posY);
            view.startSequence(index, -1);
            stats = new int[28];
            // Panels right of x=88 are mirrored with transform 2. reset applies the same rule
            // again.
            if (posX > 88) view.setTransform(2);
            stats[27] = 0;
            break;
            
        case 4:
            index = params[0];
            posX = params[1];
            posY = params[2];
            // Kind 4 creates its view without starting a sequence.
            stats = new int[1];
            view = new SoundManager(blueprint, posX, posY);
            break;
            
        case 5:
            posX = params[1];
            posY = params[2];
            stats = new int[2];
            break;
            
        case 6:
            index = -1;
            // Kinds 6 and 9 do not take a position from params. Kind 9 is moved onto the first
            // player by update.
            view = new SoundManager(blueprint, posX, posY);
            view.startSequence(-1, 1);
            break;
            
        case 7:
            break;
            
        case 8:
            index = params[0];
            posX = params[1];
            posY = params[2];
            view = new SoundManager(blueprint, posX, posY);
            view.startSequence(index, -1);
            stats = new int[7];
            // stats[3] holds the width of sprite frame 0.
            stats[3] = view.sprite.getFrameWidth(0);
            break;
            
        case 9:
            index = params[0];
            view = new SoundManager(blueprint, posX, posY);
            view.startSequence(index, -1);
            break;
            
        default:
            kind = -1;
            break;
    }
}

  final void unlink() {
    // The panel's own next and prev are left in place, so a walk currently at this panel can still
    // step onward.
    if (prev != null) prev.next = next;
    else head = next;
    if (next != null) next.prev = prev;
}

  final void reset() {
    active = false;
    barLevel = 0;
    finished = false;
    switch (kind) {
    case 0:
    case 2:
    case 1:
    case 6:
    case 7:
    default:
        return;

    // Kind 3 also clears its score entries 24 to 26 and reapplies mirroring when on the right
    // half.
    case 3:
        stats[24] = 0;
        stats[25] = 0;
        stats[26] = 0;
        barLevel = 0;
        finished = false;
        int sx = posX;
        if (sx > 88) {
            view.setTransform(2);
        }
        return;
    }
}

  static  {
    // Ten marks cover list rows 0 through 9.
    drawn = new int[10];
  }
}
