/*
 * Drives one aircraft in a FlightScene: the constructor loads and textures its model and finds its
 * control-surface faces, spawn resets it to a start transform, and update advances it once per
 * frame. While flying is true, update flies a scripted circle around the field, which start
 * switches on; otherwise it runs free flight, which applies the steering rates, resolves ground
 * and obstacle contacts, scores gate passes and keeps the plane inside the field. The steering
 * methods deflect the surface faces about pivots that updateControlSurfaces computes, so it should
 * run first, and they assign rates that update then decays. The static scratch vectors and
 * matrices are shared by every instance and are overwritten by almost every method, so no value in
 * them survives a call into another method.
 */
package com.dorrenix.supergstuntjava;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.CollisionWorld;
import unnamed.ColorUtil;
import unnamed.Contact;
import unnamed.Face;
import unnamed.Material;
import unnamed.MathUtil;
import unnamed.Matrix4;
import unnamed.Quaternion;
import unnamed.SceneGroup;
import unnamed.Sound;
import unnamed.Tuple3Base;
import unnamed.Vector3;

public final class PlaneController
{
    /**
     * Faces looked up by name in the model; the steering methods rotate the four surfaces, and
     * update spins the propeller.
     */
    private Face elevatorBone;
    private Face leftAileronBone;
    private Face rightAileronBone;
    private Face rudderBone;
    private Face propellerBone;
    /**
     * Only a human-controlled plane scores gates, loses points on contact and plays callouts.
     */
    private boolean humanControlled;
    /**
     * Selects the branch of update: true gives the scripted circling flight and false gives free
     * flight. Only start sets it to true.
     */
    public boolean flying;
    /**
     * Makes the circling flight add two full turns about the nose, then clears itself.
     */
    public boolean rolling;
    /**
     * Set when the plane crosses the field edge and cleared once it is back inside a smaller
     * radius, so the turnaround fires once per exit.
     */
    public boolean turningAround;
    public boolean firing;
    public boolean touchingGround;
    private boolean wasTouchingGround;
    /**
     * True when the local up axis points below the horizon; the levelling and bank-turn
     * corrections flip sign so that they still act the right way.
     */
    private boolean inverted;
    public SceneGroup model;
    /**
     * Recomputed from baseSpeed in every free-flight step, so only baseSpeed carries the launch
     * speed between frames.
     */
    public float speed;
    private float baseSpeed;
    /**
     * Ranges from 0 to 1 and raises speed by up to 100 percent. It grows with the angle between
     * the nose and the direction to the next gate.
     */
    private float stallFactor;
    /**
     * A soft limit: above it the height is pulled back by the excess times dt.
     */
    private float ceiling;
    /**
     * Counts down in seconds after a contact, and its value is taken directly off the speed
     * factor.
     */
    private float recoilTimer;
    private float drag;
    /**
     * Rotation rates applied as dt·rate about local Z, X and Y. The steering methods and contacts
     * set them, and update decays them.
     */
    private float rollRate;
    private float pitchRate;
    private float yawRate;
    private Vector3 forward;
    /**
     * Displacement for one frame, already multiplied by dt; handleContact projects it onto the
     * contact normal.
     */
    private Vector3 velocity;
    /**
     * Sideways push from contacts, added to the nose velocity and faded by 1 − dt·0.5 each frame.
     */
    private Vector3 drift;
    public Vector3 position;
    public Vector3 previousPosition;
    public Matrix4 orientation;
    /**
     * World y of the nose direction; positive while climbing.
     */
    private float tilt;
    /**
     * World y of the local X axis, used for the bank-induced turn; pitchCos is √(1 − pitch²).
     */
    private float pitch;
    private float pitchCos;
    /**
     * While false, approaching the next gate nose-on calls markGateActive; while true, passing
     * beside it counts as a miss.
     */
    public boolean armed;
    public int hitThreshold;
    /**
     * Index of the next gate to fly through; hits and misses both advance it.
     */
    public int nextTargetIndex;
    public int hitCount;
    public int missCount;
    public int speechCount;
    public int bonusCount;
    private FlightScene game;
    /**
     * Each is 0 or π, picked at spawn, so each plane's airborne wobble starts in its own phase.
     */
    private float wobblePhaseA;
    private float wobblePhaseB;
    private SmokeEmitter leftTrail;
    private SmokeEmitter rightTrail;
    /**
     * Hinge pivots in model space, set by updateControlSurfaces; they stay at zero until it runs.
     */
    private Vector3 rudderOffset;
    private Vector3 leftAileronOffset;
    private Vector3 rightAileronOffset;
    private Vector3 elevatorOffset;
    /**
     * Set from angle 0, so these are always 1 and 0 and the hinge axes line up with the model
     * axes.
     */
    private float aileronCos;
    private float aileronSin;
    private float rudderCos;
    private float rudderSin;
    /**
     * A second callout within one second of this time also plays the follow-up sound.
     */
    private float lastSoundTime;
    /**
     * Together with lastContactBone, this ignores repeated obstacle hits on the same face.
     */
    private float lastContactTime;
    private Face lastContactBone;
    /**
     * Reused object for the flat ground that findContact builds near y = 0.
     */
    private Contact groundContact;
    /**
     * Static, so every controller shares them; a method must use their values before calling
     * anything that also writes them.
     */
    private static Vector3 scratchVec = new Vector3();
    private static Vector3 backVec = new Vector3();
    private static Matrix4 scratchOrient = new Matrix4();
    private static Matrix4 scratchRot = new Matrix4();
    private Matrix4 tempOrient;
    private Vector3 axisVec;
    private Quaternion turnQuat;
    private Quaternion alignQuat;
    /**
     * Angle of the scripted roll in circling flight, added to the fixed bank.
     */
    private float loopAngle;
    /**
     * Exponential average of dt; at a steady dt of 0.02 it settles to 0.02, so flapPhase then
     * advances like elapsed time.
     */
    private float smoothedFlap;
    private float flapPhase;
    /**
     * Previous ground-jitter angles, averaged with new random ones so the shaking on the ground
     * stays smooth.
     */
    private float lastPitchJitter;
    private float lastRollJitter;

    /**
     * The fields must all be set before the model load below, because the load uses game's loaders
     * and scene and the camera may later read this controller. game needs sceneLoader,
     * imageLoader, mainScene and app.
     */
    public PlaneController(String aircraftName, FlightScene game, boolean humanControlled)
    {
        forward = new Vector3();
        velocity = new Vector3();
        drift = new Vector3();
        position = new Vector3();
        previousPosition = new Vector3();
        orientation = new Matrix4();

        rudderOffset = new Vector3();
        leftAileronOffset = new Vector3();
        rightAileronOffset = new Vector3();
        elevatorOffset = new Vector3();

        tempOrient = new Matrix4();
        axisVec = new Vector3();
        turnQuat = new Quaternion();
        alignQuat = new Quaternion();

        lastPitchJitter = 0f;
        lastRollJitter = 0f;
        this.tilt = 0.0f;
        this.pitch = 0f;
        this.pitchCos = 1f;

        this.game = game;
        this.humanControlled = humanControlled;
        flying = false;

        this.model = null;
        this.elevatorBone = this.leftAileronBone = this.rightAileronBone = this.rudderBone = null;
        this.leftTrail = this.rightTrail = null;

        groundContact = new Contact();
        
        hitThreshold = 2500;
        nextTargetIndex = hitCount = missCount = speechCount = bonusCount = 0;

        turningAround = firing = flying = inverted = touchingGround = wasTouchingGround = false;
        recoilTimer = lastSoundTime = lastContactTime = 0.0f;
        lastContactBone = null;
        
        if (leftTrail != null) {
            leftTrail.resetEmitter();
        }
        if (rightTrail != null) {
            rightTrail.resetEmitter();
        }
        
        // Loads the model at scale 1.2 and registers it in the main scene under "plane".
        this.model = this.game.sceneLoader.load("/aircraft/", "biplane.3DS", 1.2f, this.game.imageLoader);
        this.game.mainScene.put("plane", this.model);
        this.model.setGroupId(3);
        
        Face cockpit = this.model.getObject("cockpit");
        // The cockpit and propeller draw in render pass 1, apart from the opaque body.
        cockpit.material.renderPass = 1;
        
        // When graphicsEngineType is 0 or below, group 1 replaces the group 3 set above.
        if (this.game.app.graphicsEngineType <= 0) {
            this.model.setGroupId(1);
        }
        
        Material body = this.model.getMaterial("body");
        // The body skin is chosen by aircraftName, so each aircraft name needs a matching .jpg
        // under /aircraft/.
        body.texture = this.game.imageLoader.load("/aircraft/", aircraftName + ".jpg", true);
        body.alphaReference = 0x80;
        
        if (this.game.app.graphicsEngineType <= 0) {
            // Only on the same engine types, a darkened copy of the scene ambient colour is
            // written into the body texture image.
            int ambient = ColorUtil.modulate(this.game.mainScene.ambientColor, 0x404040);
            body.texture.image.setColor(0x04, ambient);
        }
        
        this.propellerBone = this.model.getObject("prop");
        // Lets code that holds the propeller face reach this controller.
        this.propellerBone.tag = this;
        
        Material prop = this.propellerBone.material;
        prop.color = ColorUtil.rgb(40, 40, 40);
        prop.alphaTexture = this.game.imageLoader.load("/aircraft/common/", "propellor.gif", true);
        prop.renderPass = 1;
        this.rudderBone = this.model.getObject("rudder");
        this.elevatorBone = this.model.getObject("elevator");
        this.leftAileronBone = this.model.getObject("aileronl");
        this.rightAileronBone = this.model.getObject("aileronr");
        this.aileronCos = (float)Math.cos(0.0);
        this.aileronSin = (float)Math.sin(0.0);
        this.rudderCos = (float)Math.cos(0.0);
        this.rudderSin = (float)Math.sin(0.0);
        // Each wing gets its own emitter with its own scene colour; update feeds them only while
        // firing is set.
        this.leftTrail = new SmokeEmitter(this.game, this.game.mainScene, this.game.trailLeftColor, 35, 0.08f, 4.0f);
        this.rightTrail = new SmokeEmitter(this.game, this.game.mainScene, this.game.trailRightColor, 35, 0.08f, 4.0f);
    }

    /**
     * After this, update and start must not run, because both dereference the trails.
     */
    final void dispose()
    {
        this.leftTrail = this.rightTrail = null;
    }

    /**
     * Resets speed, rates, drift and pose from startTransform and sets the ceiling to 300. The
     * third argument is not read, and flying is left as it was.
     */
    public final void spawn(float startSpeed, Matrix4 startTransform, float ignored)
    {
        this.speed = startSpeed;
        this.baseSpeed = startSpeed;
        this.stallFactor = 0f;
        this.rollRate = this.pitchRate = this.yawRate = 0f;
        this.velocity.set(0f, 0f, 0f);
        this.drift.set(0f, 0f, 0f);
        startTransform.getTranslation(this.position);
        this.orientation.set(startTransform);
        this.model.transform.set(startTransform);
        this.ceiling = 300f;
        // randomInt(0, 100) > 50 picks 0 or π for each wobble phase separately.
        this.wobblePhaseA = MathUtil.randomInt(0, 100) > 50 ? 0f : 3.1415927f;
        this.wobblePhaseB = MathUtil.randomInt(0, 100) > 50 ? 0f : 3.1415927f;
    }

    /**
     * Advances the plane by dt seconds. It runs either the scripted circle or the free-flight
     * step, then always spins the propeller, ages the smoke puffs and, while firing, emits new
     * puffs from both wingtips.
     */
    public final void update(float dt)
    {
        float playTime = this.game.app.playTime;
        float rollTransform;

        if (this.flying) {
            // Circling flight around the field, optionally with a loop
            this.smoothedFlap = this.smoothedFlap * 0.8f + dt * 0.2f;
            this.flapPhase += this.smoothedFlap;
            // Circle radius is a tenth of the base face's rest-axis x; with 1000 the plane circles
            // at radius 100 and height 80.
            float wobble = this.game.basisFace.restAxis.x * 0.1f;
            float sin = MathUtil.sin(this.flapPhase * 0.12f);
            float cos = MathUtil.cos(this.flapPhase * 0.12f);
            position.set(wobble * cos, wobble * 0.8f, wobble * sin);
            // Tangent of the circle (cos, sin) at this angle, so the nose follows the path.
            forward.set(-sin, 0.0f, cos);
            scratchVec.set(0.0f, 0.0f, 1.0f);

            Quaternion.setFromTo(turnQuat, scratchVec, forward);
            orientation.setRotation(turnQuat);
            orientation.setTranslationFrom(position);
            if (rolling) {
                loopAngle += smoothedFlap * 2.0f;
                // 12.566371 is 4π, so one roll command gives two full turns.
                if (loopAngle >= 12.566371f) {
                    loopAngle = 0f;
                    rolling = false;
                }
            }

            rollTransform = smoothedFlap * MathUtil.sin(this.flapPhase * 2f);
            scratchOrient.setRotationX(rollTransform * 0.1f);
            this.orientation.multiply(scratchOrient);
            scratchOrient.setRotationZ(loopAngle + 0.25132743f + rollTransform * 0.4f);
            this.orientation.multiply(scratchOrient);
            this.model.transform.set(this.orientation);
        } else {
            // Squared horizontal distance from the field centre, compared with squares below to
            // avoid a square root.
            scratchVec.set(this.position.x, 0f, this.position.z);
            float fieldRange = scratchVec.lengthSquared();
            float margin = this.game.mainScene.findObject("scene").scale - 60f;
            float fieldBounds = this.game.mainScene.findObject("scene").scale;

            // With a scene scale of 500, the turnaround starts at radius 500 and clears only
            // inside 440.
            if (fieldRange < margin*margin && this.turningAround) {
                String lastTag = game.getMessageContext();
                // Hides the message only when its context is still this method's "O.F." tag.
                if ("O.F.".equals(lastTag)) {
                    this.game.hideMessage();
                }
                this.turningAround = false;
            }

            // Leaving the field: turn the plane around and move it back in
            if (fieldRange >= fieldBounds*fieldBounds && !this.turningAround) {
                // Turns local −Z toward the outward direction, so the nose (+Z) points back to the
                // centre, then moves the plane 30 units inward.
                scratchVec.set(this.position.x, 0f, this.position.z);
                backVec.set(0f, 0f, -1f);
                Quaternion.setFromTo(turnQuat, backVec, scratchVec);
                orientation.setRotation(turnQuat);
                scratchVec.normalize();
                position.addScaled(scratchVec, -30f);
                
                orientation.setTranslationFrom(position);
                this.game.showMessage("Out of Field!\n(Turning around ...)", "O.F.", 0);
                this.turningAround = true;
            }

            // Cleared before the contact checks so it shows only this frame's flat contacts. The
            // vertical check (1) runs first; check 0 runs next and check 2 only when 0 finds
            // nothing.
            this.touchingGround = false;
            Contact groundContact = findContact(1);
            if (groundContact != null) {
                handleContact(groundContact, dt);
            }
            groundContact = findContact(0);
            if (groundContact != null) {
                handleContact(groundContact, dt);
            } else {
                groundContact = findContact(2);
                if (groundContact != null) {
                    handleContact(groundContact, dt);
                }
            }

            // Ring passing and scoring
            if (this.nextTargetIndex < this.game.gateCount && this.game.missionState == 0) {
                // This uses forward from the previous frame, because forward is recomputed further
                // down.
                scratchVec.setFromTo(this.game.gatePositions[this.nextTargetIndex], this.position);
                float distSquared = scratchVec.lengthSquared();
                float dot = Vector3.dot(this.forward, scratchVec) / (float)Math.sqrt(distSquared);
                float playerSizeSq = this.game.gateScale * this.game.gateScale;
                // dot is the cosine between the nose and the way to the ring centre. scoreIndex =
                // (int)(dot²·2.4): dot² 0.5 gives 1 and 0.9 gives 2, so it stays within gateSounds.
                if (distSquared < playerSizeSq) {
                    // Within gateScale of the centre this counts as a pass, but only when the nose
                    // points the right way.
                    if (dot > 0 && this.humanControlled) {
                        float dotSquared = dot * dot;
                        int scoreIndex = (int)(dotSquared * 2.4f);
                        // The quality is stored on the gate so that the next gate can add it to
                        // its own.
                        this.game.gateGroups[this.nextTargetIndex].tag = new Integer(scoreIndex);
                        Sound scoreSound = this.game.gateSounds[1 + scoreIndex];
                        this.game.startRaceMusic(scoreSound.getDuration());
                        Application.speaker.play(scoreSound);
                        if (this.nextTargetIndex > 0) {
                            // The sum of this pass and the previous one: 4 means two best passes
                            // in a row and 3 means two good ones. A previous miss stores −1 and
                            // lowers the sum.
                            int ringInRow = ((Integer)this.game.gateGroups[this.nextTargetIndex - 1].tag).intValue() + scoreIndex;
                            if (ringInRow == 4) {
                                this.game.flashTimer = 1f;
                                this.game.cheerIndex = dotSquared > 0.9f ? 3 : 2;
                                this.game.cheerDelay = 5f;
                            } else if (ringInRow == 3) {
                                this.game.flashTimer = 1f;
                                this.game.cheerIndex = 1;
                                this.game.cheerDelay = 2.5f;
                            }
                        }
                        this.nextTargetIndex++;
                        hitCount++;
                        // Rounds dot² to hundredths, then multiplies by 10: dot² 0.81 gives (810 +
                        // 5)·0.1 = 81.5, so 81, so 810 points.
                        this.game.addScore((int)(((dotSquared*1000f + 5f) * 0.1f)) * 10, true);
                        this.game.updateGateMaterials();
                    }
                } else if (distSquared < playerSizeSq * 16f && this.humanControlled) {
                    if (!this.armed) {
                        // 0.707 is about cos 45°, so the gate activates when the nose is within
                        // roughly 45° of it.
                        if (dot > 0.707f) {
                            this.game.markGateActive();
                        }
                    } else if (dot < 0) {
                        this.game.gateGroups[this.nextTargetIndex].tag = new Integer(-1);
                        Sound missSound = this.game.gateSounds[0];
                        this.game.startRaceMusic(missSound.getDuration());
                        Application.speaker.play(missSound);
                        // A previous tag below 1, meaning a miss or the lowest pass quality, adds
                        // a flash with cheer index 0.
                        if (this.nextTargetIndex > 0 && (Integer)this.game.gateGroups[this.nextTargetIndex -1].tag - 1 < 0) {
                            this.game.flashTimer = 1f;
                            this.game.cheerIndex = 0;
                        }
                        this.nextTargetIndex++;
                        missCount++;
                        this.game.updateGateMaterials();
                        this.game.spawnFloatingLabel(true, 0, "MISSED!");
                    }
                }
            }

            this.wasTouchingGround = this.touchingGround;
            // At dt 0.02 the drift keeps 99 percent per frame.
            drift.scale(1.0f - dt * 0.5f);
            if (nextTargetIndex < game.gateCount) {
                scratchVec.setFromTo(this.game.gatePositions[nextTargetIndex], this.position);
                scratchVec.normalize();
                // Cubing keeps the boost small near the gate's line. Facing it gives 0, facing
                // side-on gives (0.5)³ = 0.125, and facing away gives 1, which doubles the speed.
                stallFactor = (1.0f - Vector3.dot(forward, scratchVec)) * 0.5f;
                stallFactor = stallFactor * stallFactor * stallFactor;
            } else {
                stallFactor = 0f;
            }

            // Control input, recoil and climbing slow the plane down
            drag = touchingGround ? 0f : MathUtil.clamp(Math.abs(rollRate) + Math.abs(pitchRate), 0f, 2f) * 0.25f;
            float localSpeed = 1f - recoilTimer - drag;
            // Floor of 0.2: with recoil 0.4 and drag 0.5, 1 − 0.9 = 0.1 is raised to 0.2.
            if (localSpeed < 0.2f) {
                localSpeed = 0.2f;
            }
            this.speed = this.baseSpeed * localSpeed;
            // Climbing costs half the tilt and diving adds 0.88 of it: tilt 0.5 gives ×0.75 and
            // tilt −0.5 gives ×1.44.
            this.speed *= 1f - (tilt > 0f ? 0.5f : 0.88f) * tilt;
            this.speed *= 1f + stallFactor;

            if (this.recoilTimer != 0f) {
                this.recoilTimer -= dt;
                if (this.recoilTimer < 0.0f) {
                    this.recoilTimer = 0f;
                }
            }

            // The nose is taken from the orientation before the move, and drift is added in world
            // space.
            this.forward.set(0f, 0f, 1f);
            this.orientation.transformVector(this.forward);
            scratchVec.set(forward.x * speed + drift.x, forward.y * speed + drift.y ,forward.z * speed + drift.z);
            velocity.set(scratchVec.x * dt, scratchVec.y * dt, scratchVec.z * dt);
            // Saved before the move: the next frame's raycast spans previousPosition to position,
            // and a steep bounce restores it.
            previousPosition.set((Tuple3Base)position);
            position.add(velocity);
            scratchVec.set(0f, 1f, 0f);
            this.orientation.transformVector(scratchVec);
            this.inverted = scratchVec.y < 0f;
            boolean noInput = ((pitchRate > 0f ? pitchRate: -pitchRate) < 0.03f) && ((rollRate > 0f ? rollRate : -rollRate) < 0.03f);
            // With stick input and a steep bank (|pitch| above 0.85), an extra local yaw is added.
            if (!noInput && Math.abs(pitch) > 0.85f) {
                scratchOrient.setRotationY(dt * pitch * -0.2f);
                this.orientation.multiply(scratchOrient);
            }

            // Bank turns the plane: 2·pitch·pitchCos is largest near pitch 0.707 and is zero when
            // level or on edge.
            rollTransform = 2.0f * pitch * pitchCos;
            if (inverted) {
                rollTransform = -rollTransform;
            }
            
            scratchOrient.setRotationY(dt * rollTransform * -0.3f);
            // Premultiplying turns the plane about the world Y axis. It also rotates the stored
            // translation, which is rewritten from position below.
            orientation.setProduct(scratchOrient, orientation);
            tilt = forward.y;
            scratchVec.set((Tuple3Base)forward);

            // Near vertical (forward.y above 0.968) random yaw and roll kicks make the plane
            // tumble off the climb.
            if (this.tilt > 0.968f) {
                this.yawRate = MathUtil.random(-2.5f, 2.5f);
                this.rollRate = MathUtil.random(-2.5f, 2.5f);
            }

            // Without input the plane levels out slowly
            if (noInput && !flying) {
                // Without input the nose drifts level, climbs at full tilt and dives at 0.3 of it,
                // with at most 0.025 per frame.
                float tiltTransform = dt * (tilt > 0f ? tilt : tilt * 0.3f);
                rollTransform = MathUtil.clamp(tiltTransform, -0.025f, 0.025f);
                if (inverted) {
                    rollTransform = -rollTransform;
                }

                scratchOrient.setRotationX(rollTransform);
                orientation.multiply(scratchOrient);
            }

            scratchVec.set(1f, 0f, 0f);
            orientation.transformVector(scratchVec);
            pitch = scratchVec.y;
            pitchCos = (float)Math.sqrt(1 - pitch*pitch);

            if (noInput && !flying) {
                // The same hands-off levelling for bank, limited to 0.025 per frame.
                float pitchTransform = dt * (pitch * -1.5f);
                rollTransform = MathUtil.clamp(pitchTransform, -0.025f, 0.025f);
                if (inverted) {
                    rollTransform = -rollTransform;
                }

                scratchOrient.setRotationZ(rollTransform);
                orientation.multiply(scratchOrient);
            }

            if (ceiling > 0f && position.y > ceiling) {
                // At ceiling 300, y 310 and dt 0.02, the plane drops 0.2.
                position.y -= (position.y - ceiling) * dt;
            }
            orientation.setTranslationFrom(position);

            // rollRate turns about local Z, pitchRate about X and yawRate about Y. The wobble terms
            // are added only while airborne.
            scratchOrient.setRotationZ(dt * (
                  rollRate
                + (touchingGround ? 0f : MathUtil.sin(wobblePhaseB + playTime*2f) * 0.18f)
            ));
            scratchRot.setRotationX(dt * (
                pitchRate
              + (touchingGround ? 0f : MathUtil.sin(wobblePhaseA + playTime*2f) * 0.05f)
            ));

            // Combined as Z·X·Y and postmultiplied, so all three turn about the plane's own axes.
            scratchOrient.multiply(scratchRot);
            scratchRot.setRotationY(dt * yawRate);
            scratchOrient.multiply(scratchRot);
            orientation.multiply(scratchOrient);
            // Rates decay toward zero without crossing it, rollRate at 4 per second and the
            // others at 2. The steering methods assign rather than add, so input must be reapplied
            // every frame to hold a turn.
            if (this.rollRate > 0f) {
                // With rollRate 6.8 from full aileron, it reaches zero after 1.7 s.
                this.rollRate -= dt * 4.0f;
                if (this.rollRate < 0f) {
                    this.rollRate = 0f;
                }
            } else {
                this.rollRate += dt * 4.0f;
                if (this.rollRate > 0f) {
                    this.rollRate = 0f;
                }
            }

            if (this.pitchRate > 0f) {
                this.pitchRate -= dt * 2f;
                if (this.pitchRate < 0f) {
                    this.pitchRate = 0f;
                }
            } else {
                this.pitchRate += dt * 2f;
                if (this.pitchRate > 0f) {
                    this.pitchRate = 0f;
                }
            }

            if (this.yawRate > 0f) {
                this.yawRate -= dt * 2f;
                if (this.yawRate < 0f) {
                    this.yawRate = 0f;
                }
            } else {
                this.yawRate += dt * 2f;
                if (this.yawRate > 0f) {
                    this.yawRate = 0f;
                }
            }

            this.model.transform.set(this.orientation);
        }
        
        // The propeller angle comes from play time rather than dt, so it spins at a constant rate
        // in both modes.
        this.propellerBone.transform.setRotationZ(playTime * 3.0f);
        leftTrail.advancePuffs(dt);
        rightTrail.advancePuffs(dt);

        if (this.firing) {
            scratchOrient.set(this.orientation);
            // Wing offset ±0.936 in model space, turned into a world point that becomes the
            // emitter's translation.
            scratchVec.set(-0.936f, -0.156f, 0.48000002f);
            scratchOrient.transformPoint(scratchVec);
            scratchOrient.setTranslationFrom(scratchVec);
            leftTrail.update(scratchOrient, this.speed, dt);

            scratchOrient.set(this.orientation);
            scratchVec.set(0.936f, -0.156f, 0.48000002f);
            scratchOrient.transformPoint(scratchVec);
            scratchOrient.setTranslationFrom(scratchVec);
            rightTrail.update(scratchOrient, this.speed, dt);
        }
    }

    /**
     * Switches to camera mode 1 and to the scripted circling flight, restarting its phase, loop
     * and trails.
     */
    public final void start()
    {
        this.game.setCamera(1, this);
        
        flying = true;
        rolling = false;
        
        this.smoothedFlap = 0f;
        this.flapPhase = 0f;
        this.loopAngle = 0.0f;
        this.leftTrail.resetEmitter();
        this.rightTrail.resetEmitter();
    }

    /**
     * Each pivot is the face's rest position moved along z by half of its rest-axis z (0.46 for
     * the ailerons). Null faces are skipped, and their pivots stay as they were.
     */
    public final void updateControlSurfaces()
    {
        if (this.rudderBone != null) {
            rudderOffset.set((Tuple3Base)this.rudderBone.restPosition);
            scratchVec.set((Tuple3Base)this.rudderBone.restAxis);
            rudderOffset.z += scratchVec.z*0.5f;
        }
        if (this.elevatorBone != null) {
            elevatorOffset.set((Tuple3Base)this.elevatorBone.restPosition);
            scratchVec.set((Tuple3Base)this.elevatorBone.restAxis);
            elevatorOffset.z += scratchVec.z*0.5f;
        }
        if (this.leftAileronBone != null) {
            leftAileronOffset.set((Tuple3Base)this.leftAileronBone.restPosition);
            scratchVec.set((Tuple3Base)this.leftAileronBone.restAxis);
            leftAileronOffset.z += scratchVec.z*0.46f;
        }
        if (this.rightAileronBone != null) {
            rightAileronOffset.set((Tuple3Base)this.rightAileronBone.restPosition);
            scratchVec.set((Tuple3Base)this.rightAileronBone.restAxis);
            rightAileronOffset.z += scratchVec.z * 0.46f;
        }
    }

    public final void steerRudder(float input)
    {
        if (this.rudderBone != null) {
            // The rudder turns through input·5 about its pivot. The yaw rate is assigned rather
            // than added, so the last call in a frame wins.
            axisVec.set(0f, rudderCos, rudderSin);
            tempOrient.rotateAround(rudderOffset, axisVec, input * 5.0f);
            this.rudderBone.transform.set(tempOrient);
        }
        yawRate = input * -2f;
    }

    public final void setElevator(float input)
    {
        if (this.elevatorBone != null) {
            axisVec.set(1f, 0f, 0f);
            // Elevator deflection is the negated input·5; pitchRate is input·4.5.
            tempOrient.rotateAround(elevatorOffset, axisVec, -input*5.0f);
            this.elevatorBone.transform.set(tempOrient);
        }
        this.pitchRate = input * 4.5f;
    }

    public final void setAilerons(float input)
    {
        if (this.leftAileronBone != null) {
            // The ailerons use mirrored axes and opposite angles, so they deflect in opposite
            // directions; rollRate is input·6.8.
            axisVec.set(aileronCos, 0f, -aileronSin);
            tempOrient.rotateAround(leftAileronOffset, axisVec, input * 5.0f);
            this.leftAileronBone.transform.set(tempOrient);
        }
        if (this.rightAileronBone != null) {
            scratchVec.set(aileronCos, 0f, aileronSin);
            tempOrient.rotateAround(rightAileronOffset, scratchVec, -input * 5.0f);
            this.rightAileronBone.transform.set(tempOrient);
        }
        this.rollRate = input * 6.8f;
    }

    /**
     * Reacts to one contact: on a flat face the plane settles and aligns, and on a steep face it
     * bounces back. Either way it sets recoil, and it records the face for the debounce.
     */
    private void handleContact(Contact c, float timeDelta)
    {
        float playTime = this.game.app.playTime;
        Vector3 direction = c.normal;
        Vector3 point = c.point;
        Face contactFace = c.face;
        boolean obstacle = contactFace.material.collidable && contactFace != this.game.basisFace;
        // Speed along the normal; negative means moving into the surface.
        float speedComponent = Vector3.dot(this.velocity, direction);
        float rawSpeedComponent = Math.abs(speedComponent);
        // Zeroing the normal modifies the contact's own vector. An accepted hit then gets no drift
        // and, with y 0, always takes the bounce branch.
        if (obstacle && speedComponent > 0) {
            speedComponent = -speedComponent;
            direction.setZero();
        }
        // Accepted when moving into the face or nearly still along it, or when below y 0.6
        // whatever the direction.
        boolean accepted = speedComponent < 0.035f || this.position.y < 0.6f;
        // Ignore repeated hits on the same obstacle within a short time
        if (this.lastContactBone == contactFace && (playTime - this.lastContactTime) < 0.8f && obstacle) {
            accepted = false;
        }
        if (accepted) {
            float slopeDependence = direction.y;
            // Steeper faces push harder sideways; flat ground (normal y 1) gives no drift.
            float sideFactor = 1f - slopeDependence;
            if (sideFactor > 1f) {
                sideFactor = 1f;
            }
            drift.set((Tuple3Base)direction);
            drift.scale(speed * 0.28f * sideFactor);
            if (slopeDependence > 0.85f) {
                // Nearly flat surface: settle onto it
                position.y = point.y + 0.84000003f;
                scratchVec.set(0f, 1f, 0f);
                orientation.transformVector(scratchVec);
                
                Quaternion.setFromTo(alignQuat, scratchVec, direction);
                turnQuat.setIdentity();
                // touchingGround is cleared at the start of each free-flight step, so the first
                // flat contact in a step aligns fully. A later one in the same step blends by 1 −
                // dt·10, for example 0.8 at dt 0.02.
                turnQuat.slerp(alignQuat, touchingGround ? Math.max(1.0f - timeDelta*10.0f, 0.0f) : 1.0f);
                scratchOrient.setRotation(turnQuat);
                orientation.setProduct(scratchOrient, orientation);

                float rollJitter = MathUtil.random(-0.06f, 0.06f);
                scratchOrient.setRotationZ((rollJitter + lastRollJitter) * 0.5f);
                orientation.multiply(scratchOrient);
                float pitchJitter = MathUtil.random(-0.06f, 0.06f);
                scratchOrient.setRotationX((pitchJitter + lastPitchJitter) * 0.5f);
                orientation.multiply(scratchOrient);
                lastPitchJitter = pitchJitter;
                lastRollJitter = rollJitter;
                if (!wasTouchingGround && humanControlled) {
                    // The landing penalty only applies on the first frame of touching: normal
                    // speed 0.3 gives (15 + 5)·0.1 = 2, so −20.
                    game.addScore(-((int)((rawSpeedComponent * 50.0f + 5.0f) * 0.1f)) * 10, false);
                    playCallout(true);
                }
                touchingGround = true;
            } else {
                // Steep surface: bounce off it
                position.set((Tuple3Base)previousPosition);
                scratchVec.set((Tuple3Base)forward);
                // setScaled overwrites the copy of forward, leaving the normal scaled by (speed +
                // 0.08)/2; the nose then turns toward that vector.
                scratchVec.setScaled(direction, (rawSpeedComponent + 0.08f)*0.5f);
                Quaternion.setFromTo(turnQuat, forward, scratchVec);
                scratchOrient.setRotation(turnQuat);
                orientation.setProduct(scratchOrient, orientation);
                scratchVec.setCross(forward, direction);
                // A roll kick from the cross product of nose and normal, so the plane banks away
                // from the face.
                rollRate = scratchVec.y * -3.0f;
                if (humanControlled) {
                    // Steep hits cost twice as much: normal speed 0.3 gives 35·0.1 = 3.5, so 3, so
                    // −30.
                    this.game.addScore(-((int)((rawSpeedComponent * 100.0f + 5.0f) * 0.1f)) * 10, false);
                    playCallout(false);
                }
            }
            // Harder hits slow the plane longer: normal speed 0.5 gives 0.6 s.
            recoilTimer = 0.4f + rawSpeedComponent * 0.4f;
        }
        lastContactTime = playTime;
        lastContactBone = contactFace;
    }

    /**
     * Plays the landing sound or one of three collision sounds and holds the race music past its
     * end. If a callout already played less than a second ago, it adds the follow-up sound.
     */
    private void playCallout(boolean special)
    {
        Sound sound = special ? this.game.landingSound : this.game.collisionSounds[MathUtil.randomInt(0, 100) % 3];
        // A sound whose state is 2 is skipped, and then lastSoundTime and speechCount stay
        // unchanged.
        if (sound.state == 2) {
            return;
        }
        this.game.startRaceMusic(sound.getDuration() + 0.5f);
        Application.speaker.play(sound);
        float playTime = this.game.app.playTime;
        Sound followupSound;
        if (playTime - lastSoundTime < 1.0f && (followupSound = this.game.ouchSound).state != 2) {
            this.game.startRaceMusic(followupSound.getDuration() + 0.5f);
            Application.speaker.play(followupSound);
        }
        lastSoundTime = playTime;
        speechCount++;
    }

    private Contact findContact(int normalSide)
    {
        // Below 1.8 the ground is synthesized as a flat y = 0 plane with an upward normal, tagged
        // with basisFace so handleContact does not treat it as an obstacle. The same
        // groundContact object is reused on every call.
        if (normalSide == 1 && position.y < 1.8000001f) {
            groundContact.face = this.game.basisFace;
            groundContact.point.set(this.position.x, 0.0f, this.position.z);
            groundContact.normal.set(0.0f, 1.0f, 0.0f);
            return groundContact;
        }
        CollisionWorld collisionWorld = this.game.collisionWorld;
        // Casts the move from previousPosition to position. The static scratchVec and backVec are
        // passed in, so their previous values are lost.
        Face collision = collisionWorld.raycast(previousPosition, position, scratchVec, backVec, normalSide, 2);
        if (collision != null) {
            // This is the collision world's own contact object, so it must be used before the next
            // raycast; update hands it to handleContact at once.
            Contact contact = collisionWorld.contact;
            float contactNormal;
            if (normalSide == 1) {
                contactNormal = contact.localDirection.y;
            } else
            if (normalSide == 0) {
                contactNormal = contact.localDirection.x * 0.5f;
            } else {
                contactNormal = contact.localDirection.z * 0.5f;
            }
            // The accepted component is the local direction on the chosen side, halved for sides 0
            // and 2, and it must have magnitude below 1.2.
            if (Math.abs(contactNormal) < 1.2f) {
                return contact;
            }
        }
        return null;
    }
}
