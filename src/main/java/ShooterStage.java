/**
 * The player's ship. Each update drains or refills shield fuel, runs the death and morph modes,
 * blinks while invulnerable, turns keys into velocity, drops dust and fires bullets, with escort
 * shots from phase 2. The turret and both escorts are children created once in the constructor,
 * while the shield is added and removed as a child whose slot is kept in shieldIndex. onHit turns
 * pickups into phase or points, lets an active shield absorb role 1 hits, and otherwise costs a
 * life, drops phase to 0 and waits in mode 2 before respawning.
 */
public final class ShooterStage extends Actor {

	public static GameCanvas input;
	public Actor[] spriteTemplates;
	public byte shipType;

	/**
	 * A hit at lives 0 takes it to -1, which stops the respawn in update, so starting at 2 gives
	 * three ships.
	 */
	public int roundScore = 0, score = 0, lives = 2, killCount = 0, bombs = 0, shieldCount = 0;
	/**
	 * phase picks the bullet template 5 + phase. spawnTimer spaces main shots, fireTimer spaces
	 * escort volleys, and toggle alternates volleys on shipType 1.
	 */
	public int phase, spawnTimer, fireTimer,toggle;

	public Actor[] escorts;

	//
	// State
	//

	public int fuel = 100;

	public Actor turret;
	public Actor shield;
	/**
	 * 0 is no shield with fuel refilling, 2 is appearing, 1 is active and draining, and 3 is
	 * vanishing until removed.
	 */
	public byte shieldState = 0;

	/**
	 * Slot returned by addChild for the shield. Every removal passes it to removeChild.
	 */
	public int shieldIndex;

	public byte mode = 0;
	/**
	 * Frames spent hidden in mode 2 before a respawn is tried.
	 */
	public int recoverTimer;

	/**
	 * While flashing, update counts this down one per frame and toggles visibility. At -1 the
	 * blinking never ends on its own.
	 */
	public int flashTimer;
	public boolean flashing;

	public boolean firing,frozen;// firing shoots without player input, frozen stops shooting

	/**
	 * frameCounter paces dust, and escortTimer counts down the escorts' hitFlag blinking.
	 */
	public int frameCounter, escortTimer;

	/**
	 * Template slots used here are 0 for the body, 1 for the opening morph, 3 and 4 for escorts
	 * and 14 for the turret. update also uses 5 to 8 for bullets, 9 to 12 for escort shots, 13 for
	 * smoke and 15 for dust.
	 */
	public ShooterStage(byte shipType, Actor[] spriteTemplates) {
		this.shipType = shipType;
		this.spriteTemplates = spriteTemplates;
		body = new Animation(spriteTemplates[0].body);

		turret = new Actor(spriteTemplates[14]);

		turret.animId = 0;

		addChild(turret);

		escorts = new Actor[2];

		for (int i = 0; i < 2; i++) {
			(escorts[i] = new Actor(this.spriteTemplates[3 + i])).animId
				= (byte)(i + 1);

			escorts[i].type = 1;

			escorts[i].placeAt(fixedX, fixedY);

			escorts[i].register();

			escorts[i].body.visible = false;

			addChild(escorts[i]);
		}

		type = 4;

		level = 20;

		// Goes through the override below, so the stage starts in mode 3.
		copyAnimation(this.spriteTemplates[1]);
	}

	/**
	 * With fullReset true only fuel, shield, visibility, motion and roundScore reset. With false,
	 * score, lives, kills, bombs, shield count and phase are restored too.
	 */
	public final void reset(boolean fullReset) {
		fuel = 100;

		reset();

		// The child is removed before the reference is cleared, so the slot in shieldIndex is
		// still current.
		if (shield != null) {
			removeChild(shieldIndex);

			shield = null;
		}

		shieldState = 0;
		mode = 0;

		body.visible = true;

		turret.body.visible = true;

		flashTimer = 0;

		flashing = false;

		setMotion(0,0);

		roundScore = 0;

		if (!fullReset) {
			killCount = 0;
			bombs = 0;
			shieldCount = 0;
			score = 0;
			lives = 2;

			setPhase(0);
		}
	}

	public final void addScore(int s) {
		score += s;

		roundScore += s;

		// Both totals floor at zero, e.g. score 300 plus -500 gives 0, not -200.
		if (score < 0) {
			score = 0;
		}

		if (roundScore < 0) {
			roundScore = 0;
		}

		Actor.world.dirty = true;
	}

	/**
	 * Mode 3 blocks player control. update() returns the stage to mode 0 once frame reaches
	 * -1.
	 */
	public final void copyAnimation(Actor a) {
		super.copyAnimation(a);

		mode = 3;
	}

	public final void spawnShield() {
		// update moves state 2 to 1 once the shield's sequence 2 timer runs out.
		shieldState = 2;

		(shield = new Actor(Actor.world.spriteTemplates[3]))
			.animId = -1;

		shield.role = 3;

		shield.placeAt(0, 0);

		shield.body.selectSequence(2);
		shield.timer = 1;

		shield.templates = null;

		shield.register();

		shieldIndex = addChild(shield);

		shieldCount++;
	}

	public final void update() throws Exception {
		boolean fire = Game.autoFire;

		switch (shieldState) {
			case 0:
				// Refills one unit per frame, so an empty tank needs 100 frames before a shield
				// can be raised again.
				if (fuel < 100) {
					fuel++;
				}

				break;

			case 1:
				// Drains two units per frame, so a full shield lasts 50 frames.
				fuel -= 2;

				if (fuel <= 0) {
					shieldState = 3;

					fuel = 0;

					shield.body.selectSequence(3);
					shield.timer = 1;

					shield.body.visible = true;

					break;
				}

				if (fuel <= 20) {
					// children[shieldIndex] is the shield itself, so from fuel 20 down it blinks
					// every frame.
					shield.body.visible = !children[shieldIndex].body.visible;
				}

				break;

			case 2:
				if (shield.timer == 0) {
					shieldState = 1;

					shield.body.selectSequence(0);
					// A timer of -1 keeps the active sequence going without counting down.
					shield.timer = -1;
				}

				break;

			case 3:
				if (shield.timer == 0) {
					shieldState = 0;

					shield = null;

					removeChild(shieldIndex);
				}

				break;
		}

		// Mode 0 is player control and mode 2 is dead and waiting for respawn. Mode 3 is the morph
		// started by copyAnimation.
		switch (mode) {
			// recoverTimer holds flashTimer at 60 each frame. After that, if lives are left, the
			// ship reappears at its stored position and copyAnimation enters mode 3.
			case 2:
				if (recoverTimer > 0) {
					--recoverTimer;

					flashing = true;

					flashTimer = 60;
				} else if (lives >= 0) {
					body.visible = true;

					flashing = true;
					flashTimer = 60;

					if (shield != null) {
						fuel = 100;
						shieldState = 0;

						shield = null;

						removeChild(shieldIndex);
					}

					copyAnimation(spriteTemplates[0]);

					placeAt(fixedX, fixedY);
				}
				break;

			case 3:
				if (frame == -1) {
					mode = 0;
				}

				break;
		}

		if (flashing) {
			// From 60 this gives 60 frames of toggling before the ship stays visible.
			if ((flashTimer != -1) && (--flashTimer <= 0)) {
				body.visible = true;

				flashing = false;
			} else {
				body.visible = !body.visible;
			}

			turret.body.visible = body.visible;
		}

		if ((escorts != null) && (escortTimer > 0)) {
			// Only even counts set hitFlag, so escortTimer 20 flags the escorts on 10 frames.
			if (escortTimer % 2 == 0) {
				escorts[0].hitFlag = true;
				escorts[1].hitFlag = true;
			}

			--escortTimer;
		}

		if ((mode == 0) && !firing) {
			// Both keys are consumed whether or not a shield starts. One starts only with no
			// shield and a full tank.
			if (input.isKeyDown(32) ||
					(input.isKeyDown(16) && fire)) {
				input.consumeKey(16);
				input.consumeKey(32);

				if ((shieldState == 0) && (fuel == 100)) {
					spawnShield();
				}
			}

			// 6144 is 6 in the same <<10 fixed-point units the dust speed uses. Horizontal speed
			// is set only on a change of direction and drops to 0 at a screen edge or with no key.
			if (input.isKeyDown(4) && (body.posX > 0)) {
				if (dx >= 0) {
					dx = -6144;
				}
			} else if (input.isKeyDown(8) &&
					(body.posX + body.width < Actor.world.width)) {
				if (dx <= 0) {
					dx = 6144;
				}
			} else if (dx != 0) {
				dx = 0;
			}

			if (input.isKeyDown(1) && (body.posY > 0)) {
				dy = -6144;
			} else if (input.isKeyDown(2) &&
					(body.posY + body.height < Actor.world.height)) {
				dy = 6144;
			} else {
				dy = 0;
			}
		}

		// Body sequence follows horizontal motion: 2 left, 1 right, 0 still.
		if (dx < 0) {
			body.selectSequence(2);
		} else if (dx > 0) {
			body.selectSequence(1);
		} else {
			body.selectSequence(0);
		}

		if (dy < 0) {
			// Each turret sequence is selected only when it differs from the current one.
			if (turret.body.currentSequence != 2) {
				turret.body.selectSequence(2);
			}
		} else if (dy > 0) {
			if (turret.body.currentSequence != 1) {
				turret.body.selectSequence(1);
			}
		} else {
			if (turret.body.currentSequence != 0) {
				turret.body.selectSequence(0);
			}
		}

		// One dust particle every second frame, falling at (4 + random(3)) << 10.
		if ((++frameCounter) % 2 == 0) {
			Actor dust = new Actor(spriteTemplates[15]);
			dust.temporary = true;
			dust.timer = 1;

			dust.repeatCount = dust.repeatDelay = 3;
			dust.setMotion(0,
				(4 + GameCanvas.random(3)) << 10);

			dust.alignAndPlace(body.posX + body.width / 2 +
				GameCanvas.random() % body.collisionBoxes[0][2],
				body.posY + body.height,
				17, true);

			dust.register();

			frameCounter = 0;
		}

		// Runs after the velocities above are set, so input takes effect this frame.
		super.update();

		// Shot timers count down only under player control and when not frozen.
		if ((mode == 0) && !frozen) {
			if (spawnTimer > 0) {
				--spawnTimer;
			}
			if (fireTimer > 0) {
				fireTimer--;
			}

			if (firing || fire || input.isKeyDown(16)) {
				if (spawnTimer <= 0) {
					// Spawn bullets

					if ((shipType == 2) && (phase == 3)) {
						Actor a = new Actor(spriteTemplates[5 + phase]);

						a.parent = this;

						a.placeAt(0, 0);

						a.alignAndPlace(body.posX + body.width / 2 - body.width / 4,
							body.posY, 33, true);

						a.register();

						a = new Actor(spriteTemplates[5 + phase]);

						a.parent = this;

						a.placeAt(0, 0);

						a.alignAndPlace(body.posX + body.width / 2 + body.width / 4,
							body.posY, 33, true);

						a.register();
					} else {
						Actor a = new Actor(spriteTemplates[5 + phase]);

						a.parent = this;

						a.placeAt(0, 0);

						a.alignAndPlace(body.posX + body.width / 2, body.posY,
							33, true);

						a.register();
					}

					Actor smokeTrail = new Actor(spriteTemplates[13]);

					byte[] off = body.getOffset(3, smokeTrail.body);
					smokeTrail.placeAt(0, 0);

					smokeTrail.alignAndPlace(body.posX + off[0],
						body.posY + off[1],
						20, true);

					smokeTrail.register();

					// Reset to 3 and decremented before the check, so a shot comes every third
					// frame while held.
					spawnTimer = 3;
				}

				// Escort templates pair up by phase: 9 and 10 at phase 2, 11 and 12 at phase 3.
				if (phase >= 2) {
					Actor pa;
					byte[] off;
					if (fireTimer <= 0) {
						(pa = new Actor(spriteTemplates[9 + ((phase - 2) * 2)])).parent
								= this;

						off = (escorts[0].body.getOffset(0, pa.body));

						pa.placeAt(0, 0);

						pa.alignAndPlace(escorts[0].body.posX + off[0],
								escorts[0].body.posY + off[1],
								20, true);

						pa.register();


						Actor pb = new Actor(spriteTemplates[10 + ((phase - 2) * 2)]);

						pb.parent = this;

						if (pb.body.frames.length > 1) {
							pb.body.selectSequence(1);
						}

						off = escorts[1].body.getOffset(0, pb.body);

						pb.placeAt(0, 0);

						pb.alignAndPlace(escorts[1].body.posX + off[0],
								escorts[1].body.posY + off[1],
								20, true);

						pb.register();


						// Volley spacing: shipType 2 waits 12 frames, shipType 1 waits 6 at phase
						// 2 and 4 at phase 3, others wait 4.
						if (shipType == 2) {
							fireTimer = 12;
							return;
						} else if (shipType == 1) {
							if (phase == 2) fireTimer = 6;
							else if (phase == 3) fireTimer = 4;

							// On shipType 1, every other escort volley drops the horizontal
							// velocity of both shots, so they fly straight.
							if (toggle == 0) {
								pa.setMotion(0, pa.dy);
								pb.setMotion(0, pb.dy);

								toggle = 1;

								return;
							}

							toggle = 0;
							return;
						} else {
							if (phase == 2) fireTimer = 4;
							else if (phase == 3) fireTimer = 4;
						}
					}
				}
			}
		}
	}

	public final void setPhase(int i) {
		// Phases 0 and 1 hide the escorts. From 2 they show and blink for 20 frames through
		// escortTimer.
		if (i < 2) {
			if (escorts != null) {
				escorts[0].body.visible = false;
				escorts[1].body.visible = false;
			}
		} else if (i >= 2) {
			escorts[0].body.visible = true;
			escorts[1].body.visible = true;

			escortTimer = 20;
		}

		phase = i;
	}

	public final void onHit(Actor a) {
		// Role 2 is a pickup. State 0 raises the phase, or gives 1000 points once phase is already
		// 3.
		if (a.role == 2) {
			// Facing 1 only adds to killCount. Every pickup is destroyed and leaves a spark at its
			// position.
			if (a.facing == 0) {
				if (phase == 3) {
					spawnLabel(1000, fixedX, fixedY);

					addScore(1000);
				} else {
					setPhase(phase + 1);

					Actor powerUp;

					(powerUp = new Actor(Actor.world.spriteTemplates[4]))
						.placeAt(fixedX, fixedY);

					addChild(powerUp);

					powerUp.register();
				}
			}

			if (a.facing == 1) {
				killCount++;
			}

			a.destroy();

			Actor ea;

			ea = new Actor();

			ea.body = new Animation(Actor.world.sparkAnim);

			ea.temporary = true;
			ea.repeatCount = 1;
			ea.timer = 1;
			ea.type = 5;

			ea.moveBody(a.fixedX, a.fixedY, true);

			Actor.world.addActor(ea);

			return;
		}

		// An active shield absorbs hits from role 1 only.
		if ((shieldState == 1) && (a.role == 1)) {
			return;
		}

		// Hits during mode 2 or 3 or while blinking cost nothing.
		if ((mode == 0) && !flashing) {
			--lives;

			Actor.world.dirty = true;

			Actor e = new Actor(Actor.world.spriteTemplates[5]);

			e.templates = Actor.world.spriteTemplates;

			e.placeAt(fixedX, fixedY);

			e.register();

			killCount = 0;

			// One orb per phase level is released before phase drops to 0, e.g. phase 3 releases
			// three.
			for (int i = 0; i < phase; ++i) {
				spawnOrb((byte)0);
			}

			setPhase(0);

			mode = 2;

			body.visible = false;

			// Parks the hidden ship 10 below the bottom edge, centred, until the respawn.
			alignAndPlace(Actor.world.width / 2, Actor.world.height + 10,
				17, true);

			setMotion(0,0);

			recoverTimer = 20;
		}

		// Reached by every hit except pickups and role 1 hits on an active shield.
		super.onHit(a);
	}

}
