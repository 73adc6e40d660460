package unnamed;

public final class BattleMenu
{
  public Display2 renderer;
  public GameState2 battlefield;
  public SaveState player;
  public Drawer iconDrawer;
  public ShopMenu inputHandler;
  public ChoiceMenu hudPanel;
  public Duel input;
  public BattleController config;
  public FontSet fonts;
  public int[] settings = new int[17];
  public int cooldown;
  public boolean paused;
  public boolean changed;
  public boolean dirty;
  public int[] candidate = new int[4];
  public int[] colCounts = new int[4];
  public int baseTick;
  public int cursorY2;
  public int[] lengths = new int[4];
  public Slot[] slots = new Slot[11];
  public Slot[] backSlots = new Slot[11];
  public Slot[] labels = new Slot[6];
  public int bonusPoints;
  public int activeChannel;
  public int dragCount;
  public int cursor;
  public int[] savedRegs = new int[4];
  public int[] ids = new int[4];
  public int[] bandLimits = new int[6];
  public int[][] bandValues = new int[4][40];
  public int combo2;
  public Bounds area;
  public int idleTicks2 = 0;
  public int frameCount = 0;
  public int anchorX;
  public int chain;
  public int[] activeIds = new int[256];
  public DialogEntry[] dialogStack = new DialogEntry[1];
  public int[] decodeTable = new int[256];
  public int[] cosTable = new int[256];
  public Anchor brush;
  public byte buttonMask;
  public int clipTop;
  public int anchorY;
  public int index;
  public int[] counters = new int[10];
  public int codes[] = new int[40];
  public int bonus;
  public int flags;
  public int[] keySequence = new int[4];
  public Entry[] entries = new Entry[11];
  public byte[] buffer2 = new byte[250];
  public boolean fired = false;
  public boolean loaded = false;
  public boolean gameOver = false;

  public final void handleEvent3(int code, int slot, int event)
  {
    var entry = battlefield.elements[slot];
    if (event == 4)
    {
      battlefield.overlayOpen = true;
      renderer.loadResource(723);
      renderer.loadAsset(29);
      renderer.loadAsset(25);

      iconDrawer.show(renderer, settings[7], settings[8], settings[9]);

      for (int idx = 0; idx < 10; idx++)
      {
        counters[idx] = idx <= 6 ? 0 : -1;
      }

      counters[7] = player.currentStage;
      counters[8] = player.currentTrack();
      counters[9] = player.readCodes(codes);

      buttonMask = 0;

      brush.x = 15;
      brush.y = 70;

      clipTop = 65;
      anchorY = renderer.height - 18;
      index = 6;

      loadTrackState(counters[8]);

      return;
    }
    else if (event == 16)
    {
      battlefield.overlayOpen = false;

      reset2();

      renderer.effects.clear();

      renderer.freeResource(723);
      renderer.freeAsset(29);
      renderer.freeAsset(25);

      iconDrawer.hide(renderer);

      return;
    }
    else if (event == 8)
    {
      int idx = 0;

      if (brush.x >= 15)
      {
        // Advance to the next scripted effect once the previous one has finished
        if (index < 10 && renderer.effects.count() == 0)
        {
          index++;

          if (index < 10)
          {
            if (index == 7)
            {
              renderer.effects.spawn(150, 75, 3, 100, 1);
            }
            else if (index == 8)
            {
              renderer.effects.spawn(110, 100, 3, 100, 1);
            }
            else if (index == 9)
            {
              renderer.effects.spawn(100, 150, 3, 100, 1);
            }

            brush.x = -renderer.width / 2;
          }
        }
      }
      else
      {
        brush.x = clampToward(brush.x, 15, 3);
      }

      if (index == 10 && renderer.effects.count() < 5 && renderer.random(100) < 10)
      {
        renderer.effects.spawn(renderer.randomRange(20, renderer.width - 20), renderer.randomRange(60, renderer.height - 40), 3, 100, 1);
      }

      renderer.effects.update(battlefield.keyState);

      int pressed = renderer.readKeys(8323, battlefield.keyState);

      if ((buttonMask & 1) == 1 && (pressed == 1 || pressed == 128))
      {
        brush.y += renderer.scale(132);
      }

      if ((buttonMask & 2) == 2 && (pressed == 2 || pressed == 8192))
      {
        brush.y -= renderer.scale(132);
      }
    }
    else if (event == 1)
    {
      if (entry.type == 17)
      {
        if (buttonMask == 0)
        {
          entry.flags |= 4;
        }
        else
        {
          if ((entry.flags & 4) == 4)
          {
            entry.flags &= ~4;
            entry.counter = 0;
          }

          if (buttonMask == 2)
          {
            entry.state = 1;
          }
          else if (buttonMask == 1)
          {
            entry.state = 2;
          }
          else
          {
            entry.state = 0;
          }
        }
      }
    }
    else if (event == 2)
    {
      if (entry.type == 151)
      {
        renderer.effects.draw(renderer);
        iconDrawer.draw(renderer, renderer.width - 8, renderer.height - 19, 32);

        if (battlefield.phase == 4 || battlefield.phase == 8)
        {
          drawStats(brush.x, brush.y, 15);
        }
      }
    }
  }

  public final int indexOfId(int id)
  {
    for (int i = 0; i < player.idCount; i++)
    {
      if (player.idList[i] == id)
      {
        return i;
      }
    }

    return -1;
  }

  public final void reset()
  {
    activeChannel = -1;

    bonusPoints = -2;

    for (int i = 0; i < 4; i++)
    {
      colCounts[i] = 0;
      savedRegs[i] = -1;
      ids[i] = -1;
    }

    cursorY2 = 2;
  }

  public final void setSpriteForLevel(int id)
  {
    switch (id)
    {
      case 3:
        anchorX = 619;
        break;
      case 4:
        anchorX = 624;
        break;
      case 5:
        anchorX = 630;
        break;
      case 6:
        anchorX = 637;
        break;
      case 7:
        anchorX = 642;
        break;
      case 8:
        anchorX = 646;
        break;
      case 9:
        anchorX = 651;
        break;
      case 10:
        anchorX = 661;
        break;
    }

    renderer.loadResource(anchorX);

    start(anchorX, -1);
  }

  public final void setSpriteForStage(int id)
  {
    switch (id)
    {
      case 3:
        anchorX = 662;
        break;
      case 4:
        anchorX = 666;
        break;
      case 5:
      case 6:
        if (player.level < 5)
        {
          anchorX = 669;
        }
        else
        {
          anchorX = 672;
        }

        break;
      case 7:
      case 8:
        anchorX = 676;
        break;
      case 9:
        anchorX = 695;
        break;
      case 10:
        anchorX = 698;
        break;
    }

    renderer.loadResource(anchorX);

    start(anchorX, -1);
  }

  public final boolean containsActiveId(int id)
  {
    for (int i = 1; i <= activeIds[0]; i++)
    {
      if (id == activeIds[i])
      {
        return true;
      }
    }

    return false;
  }

  public final void initialize()
  {
    // 256-step sine and cosine tables in 16.16 fixed point
    int[] sinValues = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359,
                       15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465,
                       30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
                       44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581,
                       54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144,
                       61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
                       65220, 65358, 65457, 65516, 65535, 65516, 65457, 65358, 65220, 65043,
                       64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144,
                       60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581,
                       52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806,
                       41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465,
                       28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359,
                       12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, -3215,
                       -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479,
                       -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893,
                       -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806,
                       -44011, -45189, -46340, -47464, -48558, -49624, -50660, -51665, -52639,
                       -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913,
                       -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276,
                       -64571, -64826, -65043, -65220, -65358, -65457, -65516, -65535, -65516,
                       -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571,
                       -63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538,
                       -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660,
                       -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575, -40319,
                       -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020,
                       -26557, -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359,
                       -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608};

    int[] cosValues = {65536, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943,
                       63571, 63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538,
                       57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624,
                       48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736,
                       36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586,
                       22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022,
                       6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616,
                       -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586,
                       -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409,
                       -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464,
                       -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212,
                       -57022, -57797, -58538, -59243, -59913, -60547, -61144, -61705, -62228,
                       -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220,
                       -65358, -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043,
                       -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705,
                       -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368,
                       -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340,
                       -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061,
                       -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586, -22078,
                       -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022,
                       -6423, -4821, -3215, -1608, 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204,
                       12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557,
                       28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319,
                       41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665,
                       52638, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913,
                       60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
                       64826, 65043, 65220, 65358, 65457, 65516};

    for (int i = 0; i < 256; i++)
    {
      decodeTable[i] = sinValues[i];
      cosTable[i] = cosValues[i];
    }

    cooldown = 0;

    paused = false;

    lengths[0] = 70;
    lengths[1] = 95;
    lengths[2] = 115;
    lengths[3] = 140;

    cursorY2 = 2;

    brush = renderer.app.createAnchor();

    area = renderer.app.createBounds();

    int[] bandSizes = {8, 9, 7, 5, 6, 5};

    for (int i = 0; i < 6; i++)
    {
      bandLimits[i] = bandSizes[i] + (i > 0 ? bandLimits[i - 1] : 0);
    }

    renderer.reader.open(renderer.resourceData[897]);

    for (int step = 0; step < 40; step++)
    {
      for (int channel = 0; channel < 4; channel++)
      {
        bandValues[channel][step] = 0;

        renderer.reader.read(renderer.readBuffer, 1);

        bandValues[channel][step] = renderer.readBuffer[0];
      }
    }

    renderer.reader.close();

    for (int i = 0; i < buffer2.length; i++)
    {
      buffer2[i] = 0;
    }

    int savedFocus = renderer.variant;

    for (int band = 0; band < 5; band++)
    {
      renderer.variant = band;

      renderer.freeData(141);
      renderer.loadData(141);

      renderer.app.copyBytes(buffer2, band * 50, renderer.resourceData[141], 0);
    }

    renderer.variant = savedFocus;

    renderer.loadData(902);
    renderer.loadData(464);
    renderer.loadData(2);

    renderer.effects.init(renderer);

    config.setup(renderer);

    hudPanel.init(renderer);

    input.initialize(renderer);

    player.init(renderer);

    fonts.init(renderer);

    idleTicks2 = 0;
    frameCount = 0;

    activeIds[0] = 0;

    dragCount = -1;
    cursor = -1;

    chain = -1;
    fired = false;
    loaded = false;
    gameOver = false;
    bonus = 0;
    flags = 0;

    int[] keySeed = {64, 256, 16384, 4096};

    for (int i = 0; i < 4; i++)
    {
      keySequence[i] = keySeed[i];
    }

    int[] slotData = {0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, 75, 214, 7, 1, -1, 4, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0,
                      144, 288, 0, -1, 2, 3, 8, 0, 1, 7, 15, 15, 0, 0, 0, 0, 0, 0, 63, 0, 36, 347, -1, -1, -1, 1, 12, 1, 1, 11, 20, 10, 0,
                      0, 0, 0, 0, 0, 63, 0, 215, 333, 4, -1, 1, 10, 25, 2, 1, 17, 10, 20, 0, 0, 0, 0, 0, 0, 63, 1, 235, 225, 6, 3, 0, -1,
                      15, 3, 1, 20, 5, 5, 0, 5, 0, 20, 5, 0, 63, 5, 155, 10, -1, 6, 9, 8, 15, 3, 1, 12, 5, 5, 0, 20, 0, 5, 5, 0, 63, 3, 247,
                      116, 5, 4, 7, 8, 30, 5, 1, 19, 5, 5, 20, 5, 5, 5, 7, 3, 63, 2, 70, 114, 9, 0, -1, 6, 18, 5, 1, 18, 5, 5, 5, 5, 20, 5, 7,
                      3, 63, 4, 325, 21, -1, 6, 5, -1, 22, 7, 1, 4, 10, 10, 10, 10, 10, 10, 15, 10, 63, 0, 33, 18, -1, 7, -1, 5, 26, 8, 1, 6,
                      10, 10, 10, 10, 10, 10, 20, 20, 63, 0, 321, 361, -1, -1, 3, -1};

    int[] labelData = {16, 1, 0, 10, 5, 10, 5, 10, 5, 0, 0, 21, 12, 2, 0, 5, 20, 5, 5, 5, 5, 0, 0, 2, 16, 3, 0, 5, 10, 5, 10, 5, 10, 5, 0, 42, 12, 3, 0, 5, 5, 5,
                       20, 5, 5, 5, 0, 8, 15, 5, 0, 5, 5, 22, 5, 5, 5, 5, 5, 63, 15, 5, 0, 5, 5, 5, 5, 22, 5, 5, 5, 16};

    int dataPos = 0;

    for (int slot = 0; slot < 11; slot++)
    {
      backSlots[slot] = new Slot()
      {
        public byte kind;
        public byte state;
        public byte timer;
        public byte mode;
        public byte[] data = new byte[6];
        public byte[] extra = new byte[2];
        public byte rate;
        public byte count;
        public byte group;
        public Anchor anchor;
        public int[] values = new int[4];
      };

      slots[slot] = new Slot()
      {
        public byte kind;
        public byte state;
        public byte timer;
        public byte mode;
        public byte[] data = new byte[6];
        public byte[] extra = new byte[2];
        public byte rate;
        public byte count;
        public byte group;
        public Anchor anchor;
        public int[] values = new int[4];
      };

      backSlots[slot].anchor = renderer.app.createAnchor();
      slots[slot].anchor = renderer.app.createAnchor();

      backSlots[slot].kind = (byte)slotData[dataPos++];
      backSlots[slot].state = (byte)slotData[dataPos++];
      backSlots[slot].timer = (byte)slotData[dataPos++];

      slots[slot].mode = (byte)slotData[dataPos++];

      for (int v = 0; v < 6; v++)
      {
        backSlots[slot].data[v] = (byte)slotData[dataPos++];
      }

      backSlots[slot].extra[0] = (byte)slotData[dataPos++];
      backSlots[slot].extra[1] = (byte)slotData[dataPos++];

      backSlots[slot].count = (byte)slotData[dataPos++];

      slots[slot].group = (byte)slotData[dataPos++];

      slots[slot].anchor.x = slotData[dataPos++];
      slots[slot].anchor.y = slotData[dataPos++];

      for (int v = 0; v < 4; v++)
      {
        slots[slot].values[v] = (byte)slotData[dataPos++];
      }
    }

    copyStateTable();

    int labelPos = 0;

    for (int label = 0; label < 6; label++)
    {
      labels[label] = new Slot()
      {
        public byte kind;
        public byte state;
        public byte timer;
        public byte mode;
        public byte[] data = new byte[6];
        public byte[] extra = new byte[2];
        public byte rate;
        public byte count;
        public byte group;
        public Anchor anchor;
        public int[] values = new int[4];
      };

      labels[label].anchor = renderer.app.createAnchor();

      labels[label].kind = (byte)labelData[labelPos++];
      labels[label].state = (byte)labelData[labelPos++];
      labels[label].timer = (byte)labelData[labelPos++];

      for (int v = 0; v < 6; v++)
      {
        labels[label].data[v] = (byte)labelData[labelPos++];
      }

      labels[label].extra[0] = (byte)labelData[labelPos++];
      labels[label].extra[1] = (byte)labelData[labelPos++];

      labels[label].count = (byte)labelData[labelPos++];
    }

    int[] idList = {987};

    for (int entryIndex = 0; entryIndex < 1; entryIndex++)
    {
      dialogStack[entryIndex] = new DialogEntry()
      {
        public byte[] data;

        public int value;
      };

      dialogStack[entryIndex].data = null;

      if (renderer.canLoad && renderer.loadRecord(idList[entryIndex], (byte[])null, true))
      {
        dialogStack[entryIndex].data = renderer.loadedData;
        dialogStack[entryIndex].value = renderer.loadedLength;
      }
    }

    iconDrawer.initTables();

    for (int i = 0; i < 11; i++)
    {
      entries[i] = new Entry()
      {

      };
    }

    if (player.loadSlot(renderer, 895) == -1)
    {
      initTables();
    }

    if (!player.loadSlots(renderer, slots))
    {
      encodeStream();
    }
  }

  // Picks the entry of the band with the lowest value for the channel, skipping the excluded one
  public final int pickLeastUsedSlot(int band, int channel, int exclude)
  {
    int best = 4;
    int bestIndex = 0;
    int start;

    for (int i = start = band > 0 ? bandLimits[band - 1] : 0; i < bandLimits[band]; i++)
    {
      if (bandValues[channel][i] < best && i != exclude)
      {
        best = bandValues[channel][i];
        bestIndex = i;
      }
    }

    player.insertSorted(this, channel, bestIndex);

    return bestIndex;
  }

}
