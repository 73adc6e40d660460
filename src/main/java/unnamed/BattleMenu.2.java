package unnamed;

public final class BattleMenu
{
	public Display2 display;
	public GameState2 state;
	public RowData profile;
	public Drawer drawer;
	public ShopMenu shop;
	public ChoiceMenu choiceMenu;
	public Duel duel;
	public BattleController battle;
	public FontSet fontSet;
	public int settings[] = new int[17];
	public boolean enabled;
	public boolean mediaReady;
	public boolean visible;
	public int candidate[] = new int[4];
	public int currentStats[] = new int[4];
	public int baseTick;
	public int selectedType;
	public int lengths[] = new int[4];
	public Slot slots[] = new Slot[11];
	public Slot backupSlots[] = new Slot[11];
	public int optionIndex;
	public int optionStep;
	public int slotIndex;
	public int entryIndex;
	public int pendingSelection;
	public int pendingScroll;
	public int lastScroll;
	public int lastSelection;
	public int savedStats[] = new int[4];
	public int savedSkills[] = new int[4];
	public byte nameBuffer[] = new byte[13];
	public byte displayName[] = new byte[13];
	public int stepCount;
	public int frameCount;
	public int waitTime;
	public int editorFrame;
	public int scrollTimer;
	public int idleTime = 0;
	public int animationStart;
	public int animationEnd;
	public int cursorX;
	public int cursorY;
	public boolean paused;
	public int tutorialStep;
	public int tutorialSubStep;
	public int introTimer;
	public int statPreview[] = new int[4];
	public int skillPreview[] = new int[4];
	public int pageIndex;
	public int unlockMask;
	public boolean pendingDraw;
	public byte textBuffer[] = new byte[250];
	public boolean uploadPending = false;
	public boolean loaded = false;
	public boolean atBottom = false;

	// screen selects the menu, event the notification for the record at index
	public final void handleEvent(int screen, int index, int event)
	{
		Record item = state.records[index];
		switch(screen)
		{
		case 1:
			if(event == 4)
			{
				state.panels[3].mode = 0;
				return;
			}
			if(event == 16)
			{
				if(display.languageIndex != settings[1])
				{
					state.suppressUpdate = true;
					display.loadLanguage(settings[1]);
					state.suppressUpdate = false;
				}
				state.panels[3].mode = 10;
				display.saveSettings(settings, 13);
				return;
			}
			if(event == 256)
			{
				if(item.kind == 3)
				{
					item.textId = 973;
					if(settings[1] == -1)
					{
						item.target = 2;
						return;
					}
					item.target = -1;
					return;
				}
				if(item.kind == 2 && settings[1] == -1)
				{
					item.flags |= 6;
					return;
				}
				break;
			}
			if(event == 1024 && item.textId == 973)
			{
				int offset = item.value * 50;
				display.textEngine.formatInto(display.strings[973], 0, textBuffer, offset);
				item.flags |= 0x10;
				return;
			}
			break;

		case 2:
			if(event == 4 && isActive())
			{
				state.changeScreen(settings[0]);
				return;
			}
			break;

		case 3:
			if(event == 16)
			{
				display.soundEnabled = settings[5] == 1;
				return;
			}
			break;

		case 4:
			if(event == 4)
			{
				for(int n = 0; n < 4; n++)
					candidate[n] = 13;

				writeMidi(true);
				introTimer = 15000;
				return;
			}
			if(event == 16)
			{
				reset2();
				return;
			}
			if(event == 256 && item.textId == 4)
			{
				item.timer = 0;
				return;
			}
			break;

		case 5:
			if(event == 4)
			{
				display.prepareImage(988, display.imageFlags, false);
				mediaReady = display.loadMedia(display.mediaData, display.mediaLength, false, display.mediaType);
				introTimer = 0;
				fontSet.top = display.height / 2;
				fontSet.left = 0;
				fontSet.init(display, 2, 0);
				fontSet.push(display.random(6));
				pendingDraw = false;
				return;
			}
			if(event == 16)
			{
				reset2();
				fontSet.reset();
				fontSet.top = 90;
				fontSet.left = 56;
				return;
			}
			if(event == 1 && item.textId == 143)
			{
				if(state.phase == 4)
				{
					if(idleTime > 1000)
					{
						// blink every half second
						if(idleTime / 500 % 2 == 0)
							item.flags &= ~4;
						else
							item.flags |= 4;
						if(display.isPressed(-1))
						{
							reset2();
							state.changeScreen(6);
						}
					}
				} else
				{
					idleTime = 0;
				}
				fontSet.update(state.elapsed);
				if(pendingDraw && fontSet.isIdle())
				{
					int count = display.random(4) + 1;
					while(count-- > 0)
						fontSet.push(display.random(6));

					fontSet.play(display.random(6));
					pendingDraw = false;
					return;
				}
			}
			break;

		case 6:
			if(event == 4)
			{
				display.loadImage(10);
				display.loadImage(12);
				display.loadImage(102);
				display.loadImage(222);
				display.loadImage(723);
				return;
			}
			break;

		case 7:
			handleCommand(screen, index, event);
			return;

		case 8:
			if(handleEvent2(screen, index, event))
				return;
			if(event == 4)
			{
				state.overlay = true;
				pageIndex = 0;
				if(settings[10] == -1)
					settings[10] = 0;
				if(lastScroll == -1)
					settings[10] = 0;
				display.loadSprite(24);
				drawer.open(display, settings[7], settings[8], settings[9]);
				return;
			}
			if(event == 16)
			{
				display.freeSprite(24);
				state.overlay = false;
				drawer.close(display);
				return;
			}
			if(event == 256)
			{
				if(item.kind == 3)
				{
					int slot = item.value;
					if(profile.level < slots[slot].requiredLevel)
					{
						item.textId = 158;
						return;
					}
					if((slots[slot].flags & 2) == 2)
					{
						item.textId = 157;
						return;
					}
				}
				break;
			}
			if(event == 4096)
			{
				if(lastSelection != -1)
				{
					state.restoreSelection(lastScroll, lastSelection);
					return;
				}
				break;
			}
			if(event == 8)
			{
				Record selected = state.records[state.selectedIndex];
				settings[10] = selected.value;
				if(display.isPressed(-1))
				{
					confirmSelection();
					return;
				}
				break;
			}
			if(event == 1)
			{
				if(item.kind == 1)
				{
					int slot = settings[10];
					if(profile.level >= slots[slot].requiredLevel && (slots[slot].flags & 2) != 2)
					{
						item.flags &= ~4;
						return;
					}
					item.flags |= 4;
					return;
				}
				if(item.textId == 12)
				{
					int slot = settings[10];
					if(slot != 0 && slot != 1)
					{
						if(profile.memberCount == 0)
						{
							if((slots[slot].flags & 4) == 4)
							{
								if((item.flags & 4) == 4)
								{
									item.animTick = 0;
									display.loadAnimation(885);
									start(885, -1);
									item.flags &= ~4;
									return;
								}
								if(display.isPressed(1040))
								{
									if(advance())
									{
										slots[slot].flags ^= 4;
										item.flags |= 4;
										display.freeAnimation(885);
										return;
									}
									break;
								}
								tick();
								return;
							}
							break;
						}
						if((slots[slot].flags & 4) == 4)
						{
							if((item.flags & 4) == 4)
							{
								item.animTick = 0;
								setSpriteForLevel(slot);
								item.value = animationEnd;
								item.offset = (byte)(item.value - animationStart);
								item.flags &= ~4;
								return;
							}
							if(display.isPressed(1040))
							{
								if(advance())
								{
									slots[slot].flags ^= 0xc;
									item.flags |= 4;
									display.freeAnimation(item.value - item.offset);
									profile.save(display, slots);
									return;
								}
								break;
							}
							tick();
							return;
						}
						if((slots[slot].flags & 0x10) == 16)
						{
							if((item.flags & 4) == 4)
							{
								item.animTick = 0;
								item.flags &= ~4;
								setSpriteForStage(slot);
								item.value = animationEnd;
								item.offset = (byte)(item.value - animationStart);
								return;
							}
							if(display.isPressed(1040))
							{
								if(advance())
								{
									slots[slot].flags ^= 0x30;
									item.flags |= 4;
									display.freeAnimation(item.value - item.offset);
									if(slot == 10)
									{
										slots[0].flags &= ~0x14;
										slots[0].flags |= 0x28;
									} else
									{
										slot++;
										if(profile.level < slots[slot].requiredLevel)
											slot -= 2;
										else
										if((slots[slot].flags & 3) != 0)
											slot++;
										settings[10] = slot;
									}
									profile.save(display, slots);
									return;
								}
								break;
							}
							tick();
							return;
						}
						item.flags |= 4;
						return;
					}
					item.flags |= 4;
					return;
				}
				break;
			}
			if(event == 128)
			{
				display.textEngine.formatNumber(display.strings[974], display.strings[item.textId], slots[settings[10]].cost);
				return;
			}
			if(event == 2)
			{
				if(item.kind == 3)
				{
					int slot = item.value;
					if(state.phase == 4 && (slots[slot].flags & 3) == 0 && profile.level >= slots[slot].requiredLevel && slots[slot].count > 0)
					{
						int iconX = item.x + item.width + 3;
						display.drawFrame(24, 1, 2, iconX, item.y, 9);
					}
				}
				if(item.textId == 12)
				{
					drawRow(item.x, item.y, item.targetX);
					return;
				}
				break;
			}
			if(event == 64 && item.kind == 1)
			{
				lastSelection = state.selectedIndex;
				lastScroll = state.scroll;
				int slot = settings[10];
				if(slot == 0)
				{
					item.target = 16;
					if(profile.level >= 8 && (slots[slot].flags & 0x20) == 0)
					{
						slots[slot].flags |= 0x10;
						return;
					}
					if(profile.level >= 3 && (slots[slot].flags & 8) == 0)
					{
						slots[slot].flags |= 4;
						return;
					}
					break;
				}
				if(slot == 1)
				{
					item.target = 17;
					if(profile.money > 0 && (slots[slot].flags & 8) == 0)
					{
						slots[slot].flags |= 4;
						return;
					}
					break;
				}
				if(profile.level >= slots[slot].requiredLevel && (slots[slot].flags & 0x12) == 0)
				{
					if(profile.memberCount == 0)
					{
						slots[slot].flags |= 4;
						item.target = 0;
						return;
					}
					if((slots[slot].flags & 8) != 8 && slot != 2)
					{
						slots[slot].flags |= 4;
						item.target = 0;
						return;
					}
					profile.save(display, slots);
					item.target = 10;
					return;
				}
				item.target = 0;
				return;
			}
			break;

		case 9:
			if(event == 4)
			{
				state.overlay = true;
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				if(state.previousScreen == 10)
				{
					battle.resumed = true;
					return;
				}
				if(state.previousScreen == 14)
				{
					duel.resumed = true;
					return;
				}
				break;
			}
			if(event == 256)
			{
				if(item.textId == 195)
				{
					if(!display.onlineEnabled)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 210)
				{
					if(tutorialStep != 2 && state.screenStack[state.stackDepth] == 11)
						break;
					item.flags |= 6;
					return;
				}
				if(item.textId == 384)
				{
					if(state.screenStack[state.stackDepth] != 11 && state.screenStack[state.stackDepth] != 10 && state.screenStack[state.stackDepth] != 14)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 199)
				{
					if((tutorialStep == 4 && tutorialSubStep != 8) || state.screenStack[state.stackDepth] != 10)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 197)
				{
					if(state.screenStack[state.stackDepth] != 10)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 198 && state.screenStack[state.stackDepth] != 14)
				{
					item.flags |= 6;
					return;
				}
				break;
			}
			if(event == 64 && item.target == 8)
			{
				profile.clear();
				return;
			}
			break;

		case 10:
			if(handleEvent2(screen, index, event))
				return;
			if(event == 4)
			{
				if(!battle.resumed)
				{
					slotIndex = -1;
					optionIndex = 0;
				}
				drawer.open(display, settings[7], settings[8], settings[9]);
				fontSet.init(display, settings[10], unlockMask);
				battle.start(this, display, profile, settings[10]);
				return;
			}
			if(event == 16)
			{
				drawer.close(display);
				fontSet.reset();
				battle.stop(this, display);
				return;
			}
			if(event == 8)
			{
				if(!battle.update(this, display, profile, state.elapsed))
				{
					state.changeScreen(25);
					return;
				}
				if(battle.pendingCount > 0)
				{
					if(fontSet.isIdle())
					{
						battle.beginResults();
						for(int n = 0; n < battle.pendingCount; n++)
						{
							int result = battle.resultAt(this, n);
							fontSet.push(result);
						}

						battle.pendingCount = 0;
						int percent = Display2.bound(battle.score, battle.total) * 100 / battle.total;
						fontSet.play(percent / 21);
						return;
					}
					break;
				}
				if(slotIndex != optionIndex)
				{
					battle.select(this, profile, optionIndex, optionStep);
					return;
				}
				if(battle.phase != 4 && battle.phase != 0 && battle.pending == 0)
				{
					// step over disabled options
					do
					{
						if(display.isPressed(520))
						{
							optionIndex--;
							optionStep = -1;
							if(optionIndex < 0)
								optionIndex = battle.optionCount - 1;
						} else
						if(display.isPressed(2052))
						{
							optionIndex++;
							optionStep = 1;
							if(optionIndex >= battle.optionCount)
								optionIndex = 0;
						}
					} while(optionIndex != battle.currentOption && battle.disabled[optionIndex] != 0);
					if(slotIndex == -1)
						return;
				}
				break;
			}
			if(event == 256)
			{
				if(item.textId == 12 && tutorialStep == 0)
				{
					cursorX = 0;
					cursorY = 0;
					item.flags &= ~4;
					return;
				}
				break;
			}
			if(event == 1)
			{
				if(item.kind == 2)
				{
					if(battle.phase == 4)
					{
						item.flags |= 4;
						return;
					}
					item.flags &= ~4;
					return;
				}
				if(item.kind == 1)
				{
					if(battle.phase != 4 && battle.pending <= 0 && (slotIndex != battle.currentOption || battle.phase == 3))
					{
						item.flags &= ~4;
						return;
					}
					item.flags |= 4;
					return;
				}
				if(item.textId == 71)
				{
					fontSet.update(state.elapsed);
					int barHeight = display.imageHeight(71);
					boolean arrived;
					if(battle.phase == 5)
					{
						arrived = item.targetY == display.height - barHeight;
					} else
					if(battle.phase == 4)
					{
						arrived = item.targetY == display.height - 1 - 10;
						item.flags &= ~4;
					} else
					if(!battle.expanded)
					{
						if(battle.phase != 3 && battle.pending <= 0)
							arrived = item.targetY == display.height;
						else
							arrived = item.targetY < display.height;
						item.flags &= ~4;
					} else
					{
						arrived = item.targetY < display.height;
					}
					atBottom = item.targetY == display.height - 1 - 10;
					if(arrived)
					{
						item.animTick = 0;
						if(battle.phase == 5)
						{
							item.startY = item.targetY;
							item.targetY = (short)(display.height - 1 - 10);
							battle.phase = battle.nextPhase;
						} else
						if(battle.phase == 4)
						{
							item.startY = item.targetY;
							item.targetY = (short)(display.height - barHeight);
						} else
						if(!battle.expanded && battle.phase != 3 && battle.pending <= 0)
						{
							item.startY = item.targetY;
							item.targetY = (short)(display.height - 1 - 10);
						} else
						{
							item.startY = item.targetY;
							item.targetY = (short)display.height;
						}
					}
					if(battle.phase == 4 && battle.round > 1 && item.y == display.height - barHeight)
					{
						if(battle.marker < 5)
						{
							battle.marker = clampToward(battle.marker, 5, 25);
							return;
						}
						break;
					}
					battle.marker = -10;
					return;
				}
				if(item.textId == 12)
				{
					if(tutorialStep == 0)
					{
						if(battle.phase == 0)
						{
							if((item.flags & 4) == 4)
							{
								cursorX = 0;
								cursorY = 0;
								item.animTick = 0;
								item.flags &= ~4;
							}
							if(display.isPressed(1040))
								battle.choose(this, display, profile, 1);
							tick();
							if(item.x == item.targetX)
							{
								item.value = clampToward(item.value, 0, 3);
								return;
							}
							item.value = display.width;
							return;
						}
						item.flags |= 4;
						return;
					}
					break;
				}
				if(item.textId == 117 && battle.phase != 0)
				{
					item.flags &= ~4;
					return;
				}
				break;
			}
			if(event == 64)
			{
				battle.choose(this, display, profile, item.kind);
				return;
			}
			if(event == 1024)
			{
				if(item.textId == 117)
				{
					battle.panel.draw(display, item.x, 0);
					return;
				}
				break;
			}
			if(event == 2)
			{
				if(item.textId == 71)
				{
					if(battle.phase == 4)
					{
						int barHeight = display.imageHeight(71);
						int centerX = display.width / 2;
						int barY = item.y + barHeight / 2;
						int frame = battle.rank < 6 ? 0 : 1;
						display.selectFont(132);
						display.drawFrame(73, frame, 2, centerX - 50, barY + 1, 34);
						display.drawText(247 + battle.rank, centerX, barY + 3, 0xffffff, 18);
						display.drawFrame(72, 1, 6, centerX, item.y, 17);
						display.drawFrame(72, 4, 6, battle.marker, barY + 3, 10);
						display.drawFrame(72, 5, 6, display.width - battle.marker, barY + 3, 34);
						return;
					}
					display.drawFrame(72, 0, 6, display.width / 2, item.y, 17);
					return;
				}
				if(item.textId == 122)
				{
					battle.drawTop(this, display, profile, item.x, item.y);
					display.drawImage(123, item.x, item.y + 58, 12);
					battle.drawBottom(this, display, profile, item.x, item.y);
					return;
				}
				if(item.textId == 117)
				{
					display.drawImage(118, item.x, item.y + 16, 12);
					if(battle.side == 128)
					{
						display.drawImage(119, item.x, 0, 9);
						display.drawImage(120, item.x, 0, 9);
					} else
					{
						display.drawImage(119, item.x - 60, 0, 9);
						display.drawImage(121, item.x, 0, 9);
					}
					battle.drawOverlay(display, item.x, item.y);
					return;
				}
				if(item.textId == 12 && tutorialStep == 0)
				{
					drawRow(item.x, item.y, item.targetX);
					return;
				}
			}
			break;

		case 11:
			if(handleEvent2(screen, index, event))
				return;
			if(event == 4)
			{
				choiceMenu.open(this, display);
				return;
			}
			if(event == 16)
			{
				choiceMenu.close(display);
				return;
			}
			if(event == 8)
			{
				choiceMenu.update(this, display, profile, state.elapsed);
				return;
			}
			if(event == 2)
			{
				if(item.textId == 79)
				{
					choiceMenu.draw(this, display, profile, item.x, item.y);
					return;
				}
				break;
			}
			if(event == 1)
			{
				if(item.kind == 3)
				{
					if(choiceMenu.state == 7)
					{
						if((item.flags & 4) == 4)
						{
							item.flags &= ~4;
							item.animTick = 0;
							item.flags |= 0x10;
							return;
						}
						break;
					}
					item.flags |= 4;
					return;
				}
				if(item.kind == 1)
				{
					if(choiceMenu.step == 15)
					{
						item.flags &= ~4;
						item.frame = (byte)(idleTime / 1000 & 1);
						return;
					}
					item.flags |= 4;
					return;
				}
				break;
			}
			if(event == 64)
			{
				reset2();
				if(item.kind == 1)
					return;
				if(item.kind == 2)
				{
					display.playSound(995);
					if(settings[10] == -1)
					{
						item.target = 8;
						return;
					}
					choiceMenu.state = 7;
					return;
				}
			}
			break;

		case 12:
			if(event == 4)
			{
				display.loadFont(25);
				loadTrackState(entryIndex);
				return;
			}
			if(event == 16)
			{
				reset2();
				display.freeFont(25);
				return;
			}
			if(event == 256)
			{
				scrollTimer = -1000;
				if(item.textId == 216)
				{
					if(indexOfId(entryIndex) != -1)
					{
						item.frame = 1;
						return;
					}
					if(profile.memberCount == profile.memberLimit)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 214)
				{
					item.value = profile.memberCount;
					for(int n = 0; n < 4; n++)
						statPreview[n] = profile.entries[entryIndex].stats[n];

					break;
				}
				if(item.textId == 456)
				{
					item.value = indexOfId(entryIndex);
					display.textEngine.copy(display.strings[976], profile.nameOf(entryIndex));
					for(int n = 0; n < 4; n++)
						skillPreview[n] = bandIndexOf(profile.entries[entryIndex].skills[n]);

					break;
				}
				if(item.textId == 220 && !display.uploadEnabled)
				{
					item.flags |= 6;
					return;
				}
				break;
			}
			if(event == 8)
			{
				scrollTimer += state.elapsed;
				return;
			}
			if(event == 128)
			{
				if(item.textId == 214)
				{
					display.textEngine.formatPair(display.strings[974], display.strings[item.textId], item.value, profile.memberLimit);
					return;
				}
				if(item.textId == 456)
				{
					display.textEngine.copy(display.strings[974], display.strings[976]);
					return;
				}
				break;
			}
			if(event == 1)
			{
				if(item.kind != 3 && item.kind != 7)
				{
					if(item.textId == 221)
					{
						if(entryIndex == -1)
						{
							item.flags &= ~4;
							return;
						}
						item.flags |= 4;
						return;
					}
					if(item.textId == 17 && entryIndex == -1)
					{
						item.flags |= 4;
						return;
					}
					break;
				}
				if(entryIndex == -1)
				{
					item.flags |= 6;
					return;
				}
				break;
			}
			if(event == 1024)
			{
				if(item.textId == 456)
				{
					int top = item.y - item.height / 2;
					int bottom = top + display.lineHeight + item.height;
					display.drawBox(8, top, display.width - 16, bottom - top + 1, 47165, 1778262);
					int column = 0;
					int columnWidth = display.imageWidth(26) / 6 + 1;
					display.drawLine(30, top, 30, bottom, 1778262);
					for(int n = 1; n <= 4; n++)
					{
						column = display.width - 9 - columnWidth * n;
						display.drawLine(column, top, column, bottom, 1778262);
					}

					int clipWidth = column - 31;
					int textWidth;
					// scroll names that do not fit the column
					if(scrollTimer >= 0 && (textWidth = display.textWidth(display.strings[976], 0, item.fontId)) >= clipWidth)
					{
						int shift;
						if((shift = scrollTimer / 25) > textWidth * 2)
							scrollTimer = 0;
						if(shift > textWidth)
							shift -= textWidth * 2;
						item.x -= shift;
					}
					display.setClip(31, 0, clipWidth, 0);
					return;
				}
				break;
			}
			if(event == 2)
			{
				if(item.textId == 214)
				{
					int columnWidth = display.imageWidth(25) / 3 + 1;
					display.drawText(215, display.width / 4, item.y, 0xffff00, 17);
					for(int n = 0; n < 4; n++)
					{
						int stat = statPreview[3 - n];
						int tier = stat < 45 ? 0 : stat < 85 ? 1 : 2;
						display.drawFrame(25, tier, 3, display.width - 9 - columnWidth * n, item.y + display.lineHeight, 36);
					}

					break;
				}
				if(item.textId == 456)
				{
					display.setClip(0, 0, 0, 0);
					int frame = item.value == -1 ? 0 : 1;
					display.drawFrame(27, frame, 2, 13, item.y + display.lineHeight / 2, 10);
					int columnWidth = display.imageWidth(26) / 6 + 1;
					for(int n = 0; n < 4; n++)
					{
						int band = skillPreview[3 - n];
						display.drawFrame(26, band, 6, display.width - 9 - columnWidth * n, item.y + display.lineHeight / 2, 34);
					}

				}
				break;
			}
			if(event == 64)
			{
				if(item.kind == 2)
				{
					display.playSound(995);
					return;
				}
				if(item.textId == 216)
				{
					int member;
					if((member = indexOfId(entryIndex)) == -1)
					{
						profile.members[profile.memberCount++] = (byte)entryIndex;
						return;
					}
					profile.removeMember(member);
					return;
				}
				if(item.textId == 270)
				{
					slotIndex = indexOfId(entryIndex);
					for(int n = 0; n < 4; n++)
					{
						currentStats[n] = profile.statOf(entryIndex, n);
						savedStats[n] = currentStats[n];
						savedSkills[n] = profile.entries[entryIndex].skills[n];
					}

					selectedType = profile.entries[entryIndex].type;
					return;
				}
				if(item.textId == 218)
				{
					removeTrack(entryIndex);
					return;
				}
				if(item.textId == 219)
				{
					slotIndex = indexOfId(entryIndex);
					display.textEngine.copy(displayName, profile.nameOf(entryIndex));
					return;
				}
				if(item.textId == 220)
				{
					for(int n = 0; n < 4; n++)
						candidate[n] = profile.entries[entryIndex].skills[n];

					selectedType = profile.entries[entryIndex].type;
					uploadPending = true;
					return;
				}
			}
			break;

		case 13:
			if(event == 4)
			{
				state.overlay = true;
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				return;
			}
			if(event == 64 && item.kind == 1)
			{
				encodeStream();
				setCursor(1, 0);
				return;
			}
			break;

		case 14:
			if(handleEvent2(screen, index, event))
				return;
			handleInput(screen, index, event);
			return;

		case 15:
			if(event == 4)
			{
				state.overlay = true;
				display.loadAnimation(287);
				display.loadAnimation(274);
				writeMidi(true);
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				reset2();
				display.freeAnimation(287);
				display.freeAnimation(274);
				return;
			}
			if(event == 256)
			{
				if(item.textId != 28 && item.textId != 274 && item.textId != 277)
					break;
				item.frame = (byte)(duel.health < 45 ? 0 : duel.health < 85 ? 1 : 2);
				item.flags |= 0x10;
				return;
			}
			if(event == 4096)
			{
				int widest = 0;
				for(int n = 0; n < state.recordCount; n++)
				{
					Record row = state.records[n];
					if(row.textId >= 280 && row.textId <= 283)
					{
						int valueText = 287 + duel.stats[row.textId - 280] / 17;
						display.textEngine.formatNumberText(display.strings[974], display.strings[row.textId], n, display.strings[valueText]);
						int width;
						if((width = display.textWidth(display.strings[974], 0, row.fontId)) > widest)
							widest = width;
					}
				}

				int left = display.width / 2 - widest / 2;
				for(int n = 0; n < state.recordCount; n++)
				{
					Record row = state.records[n];
					if(row.textId >= 280 && row.textId <= 283)
						row.value = left;
				}

				break;
			}
			if(event == 128)
			{
				int stat = duel.stats[item.textId - 280];
				int valueText = 287 + stat / 17;
				display.textEngine.formatNumberText(display.strings[974], display.strings[item.textId], stat, display.strings[valueText]);
				return;
			}
			if(event == 1024)
			{
				if(item.textId >= 280 && item.textId <= 283)
				{
					item.x = (short)item.value;
					return;
				}
				break;
			}
			if(event == 64 && item.kind == 1)
			{
				if(entryIndex == -1)
				{
					displayName[0] = 0;
					return;
				}
				display.textEngine.copy(displayName, profile.nameOf(entryIndex));
				return;
			}
			break;

		case 16:
			if(handleEvent2(screen, index, event))
				return;
			if(event == 4)
			{
				state.overlay = true;
				display.loadFont(25);
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				display.freeFont(25);
				return;
			}
			if(event == 256)
			{
				if(item.kind == 3)
				{
					if(item.textId == 273)
					{
						if(profile.entryCount == 40)
							item.flags |= 6;
					} else
					{
						item.textId -= 456;
						if(item.textId < profile.entryCount)
						{
							item.value = item.textId;
							item.textId = 456;
						} else
						{
							item.flags |= 6;
						}
					}
					state.listBottom = display.height - 20;
					return;
				}
				break;
			}
			if(event == 4096)
			{
				if(pendingSelection != -1)
				{
					state.restoreSelection(pendingScroll, pendingSelection);
					pendingSelection = -1;
				}
				scrollTimer = -1000;
				return;
			}
			if(event == 8)
			{
				scrollTimer += state.elapsed;
				if(display.isPressed(8323))
				{
					scrollTimer = -1000;
					return;
				}
				break;
			}
			if(event == 1)
			{
				int upgrade = slots[0].flags & 0x14;
				if(item.textId == 12)
				{
					if(state.phase == 4 && upgrade != 0)
					{
						if((item.flags & 4) == 4)
						{
							item.animTick = 0;
							start(upgrade == 4 ? 706 : 718, -1);
							drawer.open(display, settings[7], settings[8], settings[9]);
							display.loadAnimation(animationStart);
							display.loadFont(14);
							if(animationStart == 718)
							{
								slots[10].flags &= 4;
								slots[10].flags |= 8;
							}
							item.flags &= ~4;
							return;
						}
						if(display.isPressed(1040))
						{
							if(advance())
							{
								if(upgrade == 4)
									slots[0].flags ^= 0xc;
								else
									slots[0].flags ^= 0x30;
								item.flags |= 4;
								drawer.close(display);
								display.freeAnimation(706);
								display.freeAnimation(718);
								display.freeFont(14);
								profile.save(display, slots);
								return;
							}
							break;
						}
						tick();
						return;
					}
					break;
				}
				if(item.kind != 1 && item.kind != 2)
					break;
				if(state.phase == 4 && upgrade != 0)
				{
					item.flags |= 4;
					return;
				}
				item.flags &= ~4;
				return;
			}
			if(event == 128)
			{
				if(item.textId == 214)
				{
					display.textEngine.formatPair(display.strings[974], display.strings[item.textId], profile.memberCount, profile.memberLimit);
					return;
				}
				if(item.textId == 456)
				{
					display.textEngine.copy(display.strings[974], profile.nameOf(item.value));
					return;
				}
				break;
			}
			if(event == 1024)
			{
				if(item.kind == 3)
				{
					int top = item.y - item.height / 2;
					int bottom = top + display.lineHeight + item.height;
					if(index == state.selectedIndex || item.textId == 456)
					{
						int fill = index == state.selectedIndex ? 47165 : (item.value & 1) == 0 ? 21657 : 6715842;
						display.drawBox(8, top, display.width - 16, bottom - top + 1, fill, 1778262);
					}
					if(item.textId == 456)
					{
						int column = 0;
						int columnWidth = display.imageWidth(26) / 6 + 1;
						display.drawLine(30, top, 30, bottom, 1778262);
						for(int n = 1; n <= 4; n++)
						{
							column = display.width - 9 - columnWidth * n;
							display.drawLine(column, top, column, bottom, 1778262);
						}

						int clipWidth = column - 31;
						int textWidth;
						// scroll the selected name when it does not fit the column
						if(index == state.selectedIndex && scrollTimer >= 0 && (textWidth = display.textWidth(profile.nameOf(item.value), 0, item.fontId)) >= clipWidth)
						{
							int shift;
							if((shift = scrollTimer / 25) > textWidth * 2)
								scrollTimer = 0;
							if(shift > textWidth)
								shift -= textWidth * 2;
							item.x -= shift;
						}
						display.setClip(31, 0, clipWidth, 0);
						return;
					}
				}
				break;
			}
			if(event == 2)
			{
				if(item.textId == 214)
				{
					Record selected = state.records[state.selectedIndex];
					int entry = selected.value;
					int columnWidth = display.imageWidth(25) / 3 + 1;
					display.drawText(215, display.width / 4, item.y, 0xffff00, 17);
					if(state.selectedIndex != index + 1)
					{
						for(int n = 0; n < 4; n++)
						{
							byte stat = profile.entries[entry].stats[3 - n];
							int tier = stat < 45 ? 0 : stat < 85 ? 1 : 2;
							display.drawFrame(25, tier, 3, display.width - 9 - columnWidth * n, item.y + display.lineHeight, 36);
						}
					}
					break;
				}
				if(item.textId == 456)
				{
					display.setClip(0, 0, 0, 0);
					int frame = indexOfId(item.value) == -1 ? 0 : 1;
					display.drawFrame(27, frame, 2, 13, item.y + display.lineHeight / 2, 10);
					int entry = item.value;
					int columnWidth = display.imageWidth(26) / 6 + 1;
					for(int n = 0; n < 4; n++)
					{
						int band = bandIndexOf(profile.entries[entry].skills[3 - n]);
						display.drawFrame(26, band, 6, display.width - 9 - columnWidth * n, item.y + display.lineHeight / 2, 34);
					}

					break;
				}
				if(item.textId == 12)
				{
					drawRow(item.x, item.y, item.targetX);
					return;
				}
				break;
			}
			if(event == 64)
			{
				if(item.kind == 3)
				{
					if(item.textId == 273)
					{
						reset();
						return;
					}
					if(item.textId == 456)
					{
						entryIndex = item.value;
						pendingSelection = state.selectedIndex;
						pendingScroll = state.scroll;
						return;
					}
					break;
				}
				if(item.kind == 2)
				{
					profile.saveEntries(display);
					profile.save(display, slots);
					return;
				}
			}
			break;

		case 17:
			if(event == 4)
			{
				shop.open(this, display, profile);
				return;
			}
			if(event == 16)
			{
				shop.close(display);
				profile.save(display, slots);
				return;
			}
			if(event == 1)
			{
				if(item.kind == 1)
				{
					if(shop.canBuy(profile))
					{
						item.flags &= ~4;
						return;
					}
					item.flags |= 4;
					return;
				}
				if(item.kind == 2)
				{
					if((slots[1].flags & 4) == 0)
					{
						item.flags &= ~4;
						return;
					}
					item.flags |= 4;
					return;
				}
				if(item.textId == 45)
				{
					if((slots[1].flags & 4) == 0)
					{
						if((item.flags & 4) == 4)
						{
							item.animTick = 0;
							item.flags &= ~4;
							return;
						}
						break;
					}
					item.flags |= 4;
					return;
				}
				if(item.textId == 12 && state.phase == 4 && (slots[1].flags & 4) == 4)
				{
					if((item.flags & 4) == 4)
					{
						item.animTick = 0;
						start(376, -1);
						drawer.open(display, settings[7], settings[8], settings[9]);
						item.flags &= ~4;
						return;
					}
					if(display.isPressed(1040))
					{
						if(advance())
						{
							slots[1].flags ^= 0xc;
							item.flags |= 4;
							drawer.close(display);
							profile.save(display, slots);
							return;
						}
						break;
					}
					tick();
					return;
				}
				break;
			}
			if(event == 8)
			{
				if((slots[1].flags & 4) == 0)
				{
					int timer = display.tickTimer(10895, state.elapsed);
					shop.update(this, display, profile, state.elapsed, timer);
					return;
				}
				break;
			}
			if(event == 2)
			{
				if(item.textId == 44)
				{
					if((slots[1].flags & 4) == 0)
					{
						shop.draw(this, display, profile, item.x, item.y);
						return;
					}
					break;
				}
				if(item.textId == 46)
				{
					int width = display.imageWidth(46);
					display.selectFont(130);
					display.drawText(161, item.x + width - 65, item.y + 15, 0xffffff, 18);
					display.textEngine.formatNumber(display.strings[974], display.strings[347], profile.money);
					display.drawText(974, item.x + width - 14, item.y + 36, 0xffffff, 34);
					return;
				}
				if(item.textId == 12)
				{
					drawRow(item.x, item.y, item.targetX);
					return;
				}
				break;
			}
			if(event == 64)
			{
				if(item.kind == 1)
				{
					if((slots[1].flags & 4) == 0)
					{
						shop.buy(this, profile);
						return;
					}
					break;
				}
				if(item.kind == 2)
				{
					display.playSound(995);
					return;
				}
			}
			break;

		case 18:
			if(event == 4)
			{
				state.overlay = true;
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				display.saveSettings(settings, 13);
				return;
			}
			if(event == 256)
			{
				if(item.textId == 142)
					return;
				break;
			}
			if(event == 64)
			{
				if(item.textId == 201)
				{
					display.soundEnabled = settings[5] == 1;
					return;
				}
				if(item.textId == 203)
				{
					display.vibrationEnabled = settings[6] == 1;
					display.vibrate(200);
					state.overlay = false;
					return;
				}
			}
			break;

		case 19:
			if(event == 4)
			{
				state.overlay = true;
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				return;
			}
			break;

		case 20:
			if(event == 4)
			{
				state.overlay = true;
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				return;
			}
			if(event == 256)
			{
				if(item.kind == 10)
				{
					if(settings[14] == 0)
						item.textId = 390;
					if(settings[14] == 1)
						item.textId = 396;
					if(settings[14] == 2)
						item.textId = 401;
					if(settings[14] == 3)
						item.textId = 410;
					if(settings[14] == 4)
						item.textId = 418;
					if(settings[14] == 5)
					{
						item.textId = 425;
						return;
					}
				}
				break;
			}
			if(event == 1 && item.textId == 17)
			{
				item.flags &= ~4;
				int phase;
				if((phase = state.frameCounter & 3) == 0)
				{
					item.flags |= 4;
					return;
				}
				if(phase == 2)
				{
					item.frame = 1;
					return;
				}
				if(phase == 1)
				{
					item.frame = 2;
					return;
				}
				item.frame = 0;
				return;
			}
			break;

		case 21:
			if(event == 4)
			{
				state.overlay = true;
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				return;
			}
			if(event == 1)
			{
				if(item.textId == 17)
				{
					item.flags &= ~4;
					int phase;
					if((phase = state.frameCounter & 3) == 0)
					{
						item.flags |= 4;
						return;
					}
					if(phase == 2)
					{
						item.frame = 1;
						return;
					}
					if(phase == 1)
					{
						item.frame = 2;
						return;
					}
					item.frame = 0;
					return;
				}
				break;
			}
			if(event == 128)
			{
				display.textEngine.formatNumber(display.strings[974], display.strings[item.textId], display.infoValue);
				return;
			}
			break;

		case 22:
			if(event == 4)
			{
				state.overlay = true;
				settings[14] = 0;
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				return;
			}
			if(event == 8)
			{
				int choice = settings[14];
				if(display.isPressed(520))
				{
					if(--choice < 0)
						choice = 2;
				} else
				if(display.isPressed(2052) && ++choice >= 3)
					choice = 0;
				settings[14] = choice;
				return;
			}
			if(event == 256)
			{
				if(item.textId == 890)
				{
					item.style = 1;
					return;
				}
				break;
			}
			if(event == 1)
			{
				int choice = settings[14];
				if(item.textId == 887)
				{
					if(item.frame != choice)
					{
						item.frame = (byte)choice;
						item.flags |= 0x10;
						return;
					}
					break;
				}
				if(item.textId == 890 && item.frame != choice)
				{
					item.frame = (byte)choice;
					item.flags |= 0x10;
					return;
				}
				break;
			}
			if(event == 64 && item.textId == 886)
			{
				loaded = display.textEngine.loadSaved();
				if(loaded)
				{
					item.target = 28;
					return;
				}
			}
			break;

		case 23:
			if(event == 4)
			{
				state.overlay = true;
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				return;
			}
			break;

		case 24:
			if(event == 4)
			{
				state.overlay = true;
				return;
			}
			if(event == 16)
			{
				state.overlay = false;
				return;
			}
			if(event == 256)
			{
				if((item.flags & 1) == 1)
				{
					int width = item.startX - item.targetX;
					int height = item.startY - item.targetY;
					setEditArea(item.targetX, item.targetY, width, height, 130);
					return;
				}
				break;
			}
			if(event == 1)
			{
				if(item.kind == 1)
				{
					if(display.textEngine.length(nameBuffer) > 0)
					{
						item.flags &= ~4;
						item.target = 16;
						return;
					}
					item.flags |= 4;
					item.target = 0;
					return;
				}
				if(item.textId == 446)
				{
					handleKey(state.elapsed);
					item.frame = (byte)editorFrame;
					return;
				}
				break;
			}
			if(event == 2)
			{
				if((item.flags & 1) == 1)
				{
					drawEditor();
					return;
				}
				break;
			}
			if(event == 64 && item.kind == 1 && display.textEngine.length(nameBuffer) > 0)
			{
				if(entryIndex == -1)
					entryIndex = profile.entryCount++;
				if(slotIndex == -2 && profile.memberCount < profile.memberLimit)
					slotIndex = profile.memberCount++;
				if(slotIndex > -1)
					profile.members[slotIndex] = (byte)entryIndex;
				profile.setName(display, entryIndex, nameBuffer);
				saveTrackState(entryIndex);
				reset2();
				return;
			}
			break;

		case 25:
			if(handleEvent2(screen, index, event))
				return;
			handleMessage(screen, index, event);
			return;

		case 26:
			handleCommandAlt(screen, index, event);
			return;

		case 27:
			handleEvent3(screen, index, event);
			return;

		case 28:
			if(event == 4)
			{
				state.overlay = true;
				display.loadFont(25);
				return;
			}
			if(event == 16)
			{
				uploadPending = false;
				loaded = false;
				state.overlay = false;
				return;
			}
			if(event == 256)
			{
				if(item.textId == 147 && (uploadPending || loaded))
				{
					item.frame = 1;
					return;
				}
				break;
			}
			if(event == 64 && item.kind == 1)
			{
				if(uploadPending)
				{
					item.target = 0;
					uploadPending = false;
					int overall = profile.entries[entryIndex].overall;
					int tier = overall < 45 ? 0 : overall < 85 ? 1 : 2;
					display.textEngine.submit(profile.nameOf(entryIndex), candidate, tier + 1);
					display.textEngine.store.flush();
					return;
				}
				if(loaded)
				{
					item.target = 0;
					loaded = false;
					display.textEngine.resetSaved();
					display.textEngine.store.flush();
					return;
				}
			}
			break;

		case 29:
			if(event == 64)
			{
				if(item.textId == 450)
				{
					profile.money = 1000000;
					profile.shownMoney = profile.money;
					copyStateTable();
					profile.level = 9;
					markBands(63, 3);
					for(int n = 0; n < 7; n++)
						profile.unlock(n);

					profile.unlockFlags |= 0x3f;
					profile.memberLimit = 12;
					profile.resetEntries(display);
					profile.saveEntries(display);
					unlockMask = 32704;
					tutorialStep = 0;
					settings[3] = tutorialStep;
					display.saveSettings(settings, 13);
					slots[0].flags &= ~0x14;
					slots[0].flags |= 0x28;
					profile.save(display, slots);
					return;
				}
				if(item.textId == 451)
				{
					profile.level = 1;
					slots[2].requiredLevel = 0;
					tutorialStep = 0;
					settings[3] = tutorialStep;
					display.saveSettings(settings, 13);
					slots[0].flags &= ~0x14;
					slots[0].flags |= 0x28;
					profile.save(display, slots);
					return;
				}
				if(item.textId == 452)
				{
					unlockMask = 32704;
					return;
				}
				if(item.textId == 453)
				{
					profile.money = 1000000;
					profile.shownMoney = profile.money;
					profile.save(display, slots);
					return;
				}
				if(item.textId == 454)
				{
					copyStateTable();
					profile.level = 9;
					markBands(63, 3);
					for(int n = 0; n < 7; n++)
						profile.unlock(n);

					profile.unlockFlags |= 0x3f;
					profile.memberLimit = 12;
					profile.save(display, slots);
					return;
				}
				if(item.textId == 455)
				{
					profile.resetEntries(display);
					profile.saveEntries(display);
				}
			}
			break;

		default:
			break;
		}
	}

}
