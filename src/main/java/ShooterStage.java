public final class ShooterStage extends Actor {

	public static GameCanvas input;
	public Actor[] spriteTemplates;
	public byte levelType;

	public int roundScore = 0, score = 0, lives = 2, killCount = 0, bombs = 0, shieldCount = 0;
	public int phase, spawnTimer, fireTimer,toggle;

	public Actor[] escorts;

	//
	// State
	//

	public int fuel = 100;

	public Actor turret;
	public Actor shield;
	public byte shieldState = 0;

	public int shieldIndex;

	public byte mode = 0;
	public int recoverTimer;

	public int flashTimer;
	public boolean flashing;

	public boolean firing,frozen;// firing shoots without player input, frozen stops shooting

	public int frameCounter, escortTimer;

	public ShooterStage(byte lt, Actor[] spriteTemplates) {
		levelType = lt;
		this.spriteTemplates = spriteTemplates;
		animation = new Animation(spriteTemplates[0].animation);

		turret = new Actor(spriteTemplates[14]);

		turret.depth = 0;

		addChild(turret);

		escorts = new Actor[2];

		for (int i = 0; i < 2; i++) {
			(escorts[i] = new Actor(this.spriteTemplates[3 + i])).depth
				= (byte)(i + 1);

			escorts[i].type = 1;

			escorts[i].setPosition(x, y);

			escorts[i].activate();

			escorts[i].animation.visible = false;

			addChild(escorts[i]);
		}

		layer = 4;

		size = 20;

		setTarget(this.spriteTemplates[1]);
	}

	/**
	 * When fullReset is false, score, lives, counters and phase go back to their start values.
	 * When true, only the round state is cleared and those carry over.
	 */
	public final void reset(boolean fullReset) {
		fuel = 100;

		clearChildren();

		if (shield != null) {
			removeChild(shieldIndex);

			shield = null;
		}

		shieldState = 0;
		mode = 0;

		animation.visible = true;

		turret.animation.visible = true;

		flashTimer = 0;

		flashing = false;

		setVelocity(0,0);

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

	/**
	 * A negative s can take points away. Both totals are clamped at zero, so a penalty never
	 * pushes them below it.
	 */
	public final void addScore(int s) {
		score += s;

		roundScore += s;

		if (score < 0) {
			score = 0;
		}

		if (roundScore < 0) {
			roundScore = 0;
		}

		Actor.canvas.dirty = true;
	}

	/**
	 * Mode 3 blocks player control. update() returns the stage to mode 0 once morphStep reaches
	 * -1.
	 */
	public final void setTarget(Actor a) {
		super.setTarget(a);

		mode = 3;
	}

	/**
	 * Callers start a shield only from state 0 with full fuel. State 2 then waits for the spawn
	 * animation timer before the shield becomes active.
	 */
	public final void spawnShield() {
		shieldState = 2;

		(shield = new Actor(Actor.canvas.actorTemplates[3]))
			.depth = -1;

		shield.kind = 3;

		shield.setPosition(0, 0);

		shield.animation.setState(2);
		shield.timer = 1;

		shield.templates = null;

		shield.activate();

		shieldIndex = addChild(shield);

		shieldCount++;
	}

	/**
	 * The shield cycle runs 0 (idle) to 2 (appearing) to 1 (active) to 3 (vanishing) and back to
	 * 0. Active fuel drains 2 per frame, so a full tank lasts 50 frames. Refilling gains 1 per
	 * frame and takes 100 frames.
	 */
	public final void update() throws Exception {
		boolean fire = Game.keyHeld(2);

		switch (shieldState) {
			case 0:
				if (fuel < 100) {
					fuel++;
				}

				break;

			case 1:
				fuel -= 2;

				if (fuel <= 0) {
					shieldState = 3;

					fuel = 0;

					shield.animation.setState(3);
					shield.timer = 1;

					shield.animation.visible = true;

					break;
				}

				// For the last 10 active frames (fuel 20 down to 2), the shield blinks by toggling
				// visibility each frame.
				if (fuel <= 20) {
					shield.animation.visible = !children[shieldIndex].animation.visible;
				}

				break;

			case 2:
				if (shield.timer == 0) {
					shieldState = 1;

					shield.animation.setState(0);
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
		// started by setTarget.
		switch (mode) {
			case 2:
				if (recoverTimer > 0) {
					--recoverTimer;

					flashing = true;

					flashTimer = 60;
				} else if (lives >= 0) {
					animation.visible = true;

					flashing = true;
					flashTimer = 60;

					if (shield != null) {
						fuel = 100;
						shieldState = 0;

						shield = null;

						removeChild(shieldIndex);
					}

					setTarget(spriteTemplates[0]);

					setPosition(x, y);
				}
				break;

			case 3:
				if (morphStep == -1) {
					mode = 0;
				}

				break;
		}

		if (flashing) {
			// A flashTimer of -1 makes the flashing run until it is stopped some other way.
			if ((flashTimer != -1) && (--flashTimer <= 0)) {
				animation.visible = true;

				flashing = false;
			} else {
				animation.visible = !animation.visible;
			}

			turret.animation.visible = animation.visible;
		}

		// escortTimer is set to 20 by setPhase. On even counts both escorts are marked hidden.
		if ((escorts != null) && (escortTimer > 0)) {
			if (escortTimer % 2 == 0) {
				escorts[0].hidden = true;
				escorts[1].hidden = true;
			}

			--escortTimer;
		}

		if ((mode == 0) && !firing) {
			if (input.isKeyDown(32) ||
					(input.isKeyDown(16) && fire)) {
				input.consumeKey(16);
				input.consumeKey(32);

				if ((shieldState == 0) && (fuel == 100)) {
					spawnShield();
				}
			}

			// 6144 is 6 << 10, the same fixed-point scale as the dust velocity below. Each move is
			// only applied while the sprite stays inside the canvas edges.
			if (input.isKeyDown(4) && (animation.x > 0)) {
				if (vx >= 0) {
					vx = -6144;
				}
			} else if (input.isKeyDown(8) &&
					(animation.x + animation.width < Actor.canvas.width)) {
				if (vx <= 0) {
					vx = 6144;
				}
			} else if (vx != 0) {
				vx = 0;
			}

			if (input.isKeyDown(1) && (animation.y > 0)) {
				vy = -6144;
			} else if (input.isKeyDown(2) &&
					(animation.y + animation.height < Actor.canvas.height)) {
				vy = 6144;
			} else {
				vy = 0;
			}
		}

		if (vx < 0) {
			animation.setState(2);
		} else if (vx > 0) {
			animation.setState(1);
		} else {
			animation.setState(0);
		}

		if (vy < 0) {
			if (turret.animation.state != 2) {
				turret.animation.setState(2);
			}
		} else if (vy > 0) {
			if (turret.animation.state != 1) {
				turret.animation.setState(1);
			}
		} else {
			if (turret.animation.state != 0) {
				turret.animation.setState(0);
			}
		}

		// One dust particle is spawned every second frame under the sprite.
		if ((++frameCounter) % 2 == 0) {
			Actor dust = new Actor(spriteTemplates[15]);
			dust.autoRemove = true;
			dust.timer = 1;

			dust.life = dust.lifeMax = 3;
			dust.setVelocity(0,
				(4 + GameCanvas.randomInt(3)) << 10);

			dust.place(animation.x + animation.width / 2 +
				GameCanvas.randomInt() % animation.frameData[0][2],
				animation.y + animation.height,
				17, true);

			dust.activate();

			frameCounter = 0;
		}

		super.update();

		if ((mode == 0) && !frozen) {
			if (spawnTimer > 0) {
				--spawnTimer;
			}
			if (fireTimer > 0) {
				fireTimer--;
			}

			// spawnTimer is reset to 3 after each volley, so the main gun fires at most once every
			// 3 frames.
			if (firing || fire || input.isKeyDown(16)) {
				if (spawnTimer <= 0) {
					// Spawn bullets

					if ((levelType == 2) && (phase == 3)) {
						Actor a = new Actor(spriteTemplates[5 + phase]);

						a.owner = this;

						a.setPosition(0, 0);

						a.place(animation.x + animation.width / 2 - animation.width / 4,
							animation.y, 33, true);

						a.activate();

						a = new Actor(spriteTemplates[5 + phase]);

						a.owner = this;

						a.setPosition(0, 0);

						a.place(animation.x + animation.width / 2 + animation.width / 4,
							animation.y, 33, true);

						a.activate();
					} else {
						Actor a = new Actor(spriteTemplates[5 + phase]);

						a.owner = this;

						a.setPosition(0, 0);

						a.place(animation.x + animation.width / 2, animation.y,
							33, true);

						a.activate();
					}

					Actor smokeTrail = new Actor(spriteTemplates[13]);

					byte[] off = animation.getOffset(3, smokeTrail.animation);
					smokeTrail.setPosition(0, 0);

					smokeTrail.place(animation.x + off[0],
						animation.y + off[1],
						20, true);

					smokeTrail.activate();

					spawnTimer = 3;
				}

				// From phase 2 the escorts also fire. Phase 2 uses templates 9 and 10, and phase 3
				// uses 11 and 12.
				if (phase >= 2) {
					Actor pa;
					byte[] off;
					if (fireTimer <= 0) {
						(pa = new Actor(spriteTemplates[9 + ((phase - 2) * 2)])).owner
								= this;

						off = (escorts[0].animation.getOffset(0, pa.animation));

						pa.setPosition(0, 0);

						pa.place(escorts[0].animation.x + off[0],
								escorts[0].animation.y + off[1],
								20, true);

						pa.activate();


						Actor pb = new Actor(spriteTemplates[10 + ((phase - 2) * 2)]);

						pb.owner = this;

						if (pb.animation.frames.length > 1) {
							pb.animation.setState(1);
						}

						off = escorts[1].animation.getOffset(0, pb.animation);

						pb.setPosition(0, 0);

						pb.place(escorts[1].animation.x + off[0],
								escorts[1].animation.y + off[1],
								20, true);

						pb.activate();


						if (levelType == 2) {
							fireTimer = 12;
							return;
						} else if (levelType == 1) {
							if (phase == 2) fireTimer = 6;
							else if (phase == 3) fireTimer = 4;

							// On levelType 1, every other escort volley drops the horizontal
							// velocity of both shots, so they fly straight.
							if (toggle == 0) {
								pa.setVelocity(0, pa.vy);
								pb.setVelocity(0, pb.vy);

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
		if (i < 2) {
			if (escorts != null) {
				escorts[0].animation.visible = false;
				escorts[1].animation.visible = false;
			}
		} else if (i >= 2) {
			escorts[0].animation.visible = true;
			escorts[1].animation.visible = true;

			escortTimer = 20;
		}

		phase = i;
	}

	public final void onCollide(Actor a) {
		// Kind 2 is a pickup. State 0 raises the phase, or gives 1000 points once phase is already
		// 3.
		if (a.kind == 2) {
			if (a.state == 0) {
				if (phase == 3) {
					showScore(1000, x, y);

					addScore(1000);
				} else {
					setPhase(phase + 1);

					Actor powerUp;

					(powerUp = new Actor(Actor.canvas.actorTemplates[4]))
						.setPosition(x, y);

					attachChild(powerUp);

					powerUp.activate();
				}
			}

			if (a.state == 1) {
				killCount++;
			}

			a.remove();

			Actor ea;

			ea = new Actor();

			ea.animation = new Animation(Actor.canvas.effectFrames);

			ea.autoRemove = true;
			ea.timer = 1;
			ea.layer = 5;

			ea.place(a.x, a.y, true);

			Actor.canvas.addActor(ea);

			return;
		}

		// An active shield absorbs hits from kind 1 only.
		if ((shieldState == 1) && (a.kind == 1)) {
			return;
		}

		// The flashing after a respawn gives invulnerability, because hits are ignored while
		// flashing.
		if ((mode == 0) && !flashing) {
			--lives;

			Actor.canvas.dirty = true;

			Actor e = new Actor(Actor.canvas.actorTemplates[5]);

			e.templates = Actor.canvas.actorTemplates;

			e.setPosition(x, y);

			e.activate();

			killCount = 0;

			// One item is dropped per phase level. This must run before setPhase(0) clears phase.
			for (int i = 0; i < phase; ++i) {
				dropItem((byte)0);
			}

			setPhase(0);

			mode = 2;

			animation.visible = false;

			// The sprite is parked 10 pixels below the canvas until the respawn in mode 2.
			place(Actor.canvas.width / 2, Actor.canvas.height + 10,
				17, true);

			setVelocity(0,0);

			recoverTimer = 20;
		}

		super.onCollide(a);
	}

}
