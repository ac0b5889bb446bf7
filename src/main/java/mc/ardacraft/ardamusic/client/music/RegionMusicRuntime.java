/*
 * Plays region-based background music on the client by driving two player slots through fade, gap
 * and crossfade phases. Every call to tick advances the current phase's volume envelope, and every
 * second tick (or at once after a config change) it also polls the region manager to choose a
 * scope: the nearest region with music config, a world fallback list, or none. Then
 * selectDesiredTrack picks a track (priority track first, then a shuffle queue filtered by a hard
 * cooldown), and reconcileDesiredState compares that choice with what is playing to start it
 * directly, fade out first, wait a gap, or crossfade. Shared fields such as phase, activeSlot and
 * desiredTrackId carry state between these steps, so selection always runs before reconciliation
 * within a tick. Time is counted in calls to tick, at 20 ticks per configured second.
 */
package mc.ardacraft.ardamusic.client.music;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.data.Region;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_310;

public final class RegionMusicRuntime {
    /**
     * The region manager is polled once every two ticks. On the ticks in between, only natural-end
     * reselection and reconciliation run.
     */
    private static final int POLL_INTERVAL_TICKS = 2;
    /**
     * For 40 ticks after a start, the slot counts as active even before its player reports
     * playback, so selection and reconciliation don't treat the silence as a stopped track.
     */
    private static final int TRACK_START_GRACE_TICKS = 40;
    /**
     * For 100 ticks after a start or continue, selection keeps the desired track while anything
     * plays, and reconciliation holds instead of restarting the same track.
     */
    private static final int SAME_TRACK_RESTART_DEBOUNCE_TICKS = 100;
    /**
     * Fade-ins ramp from this envelope up to 1.0 rather than from silence, while fade-outs go all
     * the way to 0.
     */
    private static final float FADE_MIN_VOLUME = 0.35f;

    /** Repeated polls on the same region id needed before fallback is allowed. */
    private static final int STABLE_POLLS_FOR_FALLBACK = 1;

    /** Consecutive polls with no effective region before fallback is allowed. */
    private static final int NO_REGION_POLLS_FOR_FALLBACK = 2;

    /**
     * FADE_OUT, WAIT_GAP and FADE_IN count down phaseTicksRemaining. CROSSFADE uses its own tick
     * counter across both slots, STABLE holds full volume, and IDLE means nothing is in
     * transition.
     */
    private enum Phase {
        IDLE,
        FADE_OUT,
        WAIT_GAP,
        FADE_IN,
        STABLE,
        CROSSFADE
    }

    /**
     * A crossfade plays the outgoing and incoming tracks in different slots at once, and
     * activeSlot flips to the other index (1 - activeSlot) when it completes.
     */
    private final JavaSoundTrackPlayer[] slots = {new JavaSoundTrackPlayer(), new JavaSoundTrackPlayer()};
    private int activeSlot;
    private final Random random = new Random();
    /**
     * Counts ticks since the last region poll. onScopeChanged sets it to the interval so the
     * following tick polls again.
     */
    private int pollCounter;
    private boolean configDirty;
    /**
     * Decremented once per advancePhase. isAnyTrackActiveOrStarting reports true while it is
     * positive.
     */
    private int startupGraceTicksRemaining;
    /**
     * Decremented once per reconcileDesiredState. A skip, a natural end or a scope change zeroes
     * it to release the hold.
     */
    private int sameTrackRestartDebounceTicks;
    /**
     * Remaining ticks of the current FADE_OUT, WAIT_GAP or FADE_IN phase.
     */
    private int phaseTicksRemaining;
    private Phase phase = Phase.IDLE;
    private String status = "Idle";
    /**
     * Deepest region's id, taken from the latest poll.
     */
    private String activeRegionId;
    /**
     * Nearest region in the chain that has a priority track or a track list. It is null when none
     * has.
     */
    private String effectiveRegionId;
    /**
     * Either "region:" plus the effective id, "fallback", or null. When it changes, shuffle and
     * play history are reset.
     */
    private String playbackScopeId;
    /**
     * Track the reconciler should converge on. A null value means any playing track should fade
     * out.
     */
    private String desiredTrackId;
    private String desiredReason;
    /**
     * Silence to insert before the desired track starts. enterWaitGap consumes it and resets it to
     * 0.
     */
    private int desiredGapTicks;
    /**
     * Together with the next three fields, this debounces the region poll so the fallback list
     * only starts after the region state has settled.
     */
    private String lastPolledRegionId;
    private int stableRegionPollCount;
    private int consecutiveNoRegionPolls;
    private boolean regionManagerReady;
    /**
     * Starts as an immutable empty list and is replaced by a shuffled ArrayList whenever the queue
     * is rebuilt.
     */
    private List<String> shuffleQueue = List.of();
    private int shuffleIndex;
    /**
     * A gap is only inserted after a track has played in the current scope and nothing is active,
     * which marks a natural end.
     */
    private boolean hasPlayedTrackInScope;
    private String lastPlayedTrackId;
    private final TrackHardCooldown trackHardCooldown = new TrackHardCooldown();
    /**
     * The next seven fields hold crossfade state. They are set by startCrossfade and read by
     * advanceCrossfade.
     */
    private int crossfadeOutgoingSlot;
    private int crossfadeIncomingSlot;
    private int crossfadeTick;
    private int crossfadeTotalTicks;
    private int crossfadeStartIncomingAt;
    private boolean crossfadeIncomingStarted;
    private String crossfadeIncomingTrackId;
    private boolean skipRequested;
    /**
     * Makes selection skip both the "continue current" shortcut and the in-transition early
     * return. It is cleared once a pick is made or a track starts.
     */
    private boolean forcePickNewTrack;
    /** Set once the priority track has started in the current scope; it is then no longer forced first. */
    private boolean priorityLeadSatisfied;

    public void onConfigUpdated() {
        // The next tick polls regions and reselects, whatever the value of pollCounter.
        this.configDirty = true;
    }

    public void onVolumesUpdated() {
        // Only the active slot in STABLE needs an update here. Fades recompute their volume each
        // tick through effectiveVol, so they pick up the new per-track volume anyway.
        for (int i = 0; i < slots.length; i++) {
            String trackId = slots[i].getCurrentTrackId();
            if (trackId == null || !slots[i].hasActivePlayback() || phase != Phase.STABLE || i != activeSlot) {
                continue;
            }
            slots[i].setVolume(ArdaMusicClient.getMusicVolumeState().getVolume(trackId));
        }
    }

    public void stopPlayback() {
        slots[0].stop();
        slots[1].stop();
    }

    public void duckPlayback() {
        slots[0].duck();
        slots[1].duck();
    }

    public void unduckPlayback() {
        slots[0].unduck();
        slots[1].unduck();
    }

    /**
     * Multiplies the fade envelope by the track's configured volume. For example, an envelope of
     * 0.5 and a track volume of 0.8 give 0.4. A null or blank id uses the envelope alone.
     */
    private static float effectiveVol(float envelope, String trackId) {
        if (trackId == null || trackId.isBlank()) return envelope;
        return envelope * ArdaMusicClient.getMusicVolumeState().getVolume(trackId);
    }

    public void skipCurrentTrack() {
        // These flags are only consumed on later ticks: reconcileDesiredState performs the
        // transition, and the priority track is not forced back in as the next pick.
        skipRequested = true;
        forcePickNewTrack = true;
        priorityLeadSatisfied = true;
    }

    public String getStatus() {
        return this.status;
    }

    public String getEffectiveRegionId() {
        return this.effectiveRegionId;
    }

    public String getPlaybackScopeId() {
        return this.playbackScopeId;
    }

    public boolean isActivelyPlaying() {
        return isAnyTrackActiveOrStarting();
    }

    public String getCurrentTrackId() {
        // Once the incoming crossfade track has started, it is reported as current even though
        // activeSlot still points at the outgoing slot until the crossfade ends.
        if (phase == Phase.CROSSFADE && crossfadeIncomingStarted) {
            return crossfadeIncomingTrackId != null ? crossfadeIncomingTrackId : slots[activeSlot].getCurrentTrackId();
        }
        return slots[activeSlot].getCurrentTrackId();
    }

    public boolean ownsPlayback(class_310 client) {
        // Returns true when a scope is set and any of these hold: something is playing or
        // starting, a transition is running, the same-track hold is active, or a track is desired.
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return false;
        }
        if (playbackScopeId == null) {
            return false;
        }
        if (isAnyTrackActiveOrStarting()) {
            return true;
        }
        if (phase == Phase.FADE_IN
            || phase == Phase.FADE_OUT
            || phase == Phase.WAIT_GAP
            || phase == Phase.CROSSFADE) {
            return true;
        }
        if (sameTrackRestartDebounceTicks > 0) {
            return true;
        }
        return desiredTrackId != null;
    }

    public void onResourceReload() {
        slots[0].onResourceReload();
        slots[1].onResourceReload();
    }

    public void tick(class_310 client) {
        // Without the client's field_1724 and field_1687, all state is reset, including the hard
        // cooldown and the poll debounce.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            resetRuntime("No world");
            return;
        }

        suppressVanillaMusic(client);
        // Slot states are refreshed before advancePhase so that fades and the active checks see
        // the current playback state.
        slots[0].tickPlaybackState();
        slots[1].tickPlaybackState();
        advancePhase();
        applyPreviewDucking();

        pollCounter++;
        // Between polls the scope is left unchanged, but a track that ended naturally still gets a
        // fresh pick.
        if (pollCounter < POLL_INTERVAL_TICKS && !configDirty) {
            if (prepareNaturalEndReselectIfNeeded()) {
                selectDesiredTrack(client);
            }
            reconcileDesiredState();
            return;
        }
        pollCounter = 0;
        configDirty = false;

        ClientRegionManager manager = ArdaRegionsClient.getRegionManager();
        // A missing manager resets everything, the same as having no world.
        if (manager == null) {
            resetRuntime("ArdaRegions client manager unavailable");
            return;
        }

        Region deepest = manager.getCurrentDeepestRegion();
        List<Region> chain = manager.getCurrentRegionChain();

        String nextActive = deepest == null ? null : deepest.getId();
        // Readiness is updated before canUseFallback is evaluated below. The no-region count is
        // updated from the resolved effective region, not from the raw deepest region.
        updateFallbackReadiness(nextActive);
        String nextEffective = resolveEffectiveRegion(nextActive, chain);
        updateNoRegionPolling(nextEffective);
        String worldId = currentWorldId(client);
        List<String> effectiveFallback = ArdaMusicClient.getMusicConfigState().getEffectiveFallbackTracks(worldId);
        // The fallback scope applies only with no effective region, a settled poll history and a
        // non-empty fallback list for the current world id.
        String fallbackScope = (nextEffective == null && canUseFallback() && !effectiveFallback.isEmpty()) ? "fallback" : null;
        String nextScope = nextEffective != null ? "region:" + nextEffective : fallbackScope != null ? "fallback" : null;

        activeRegionId = nextActive;
        // A scope change clears history and desired state but leaves audio running. The new pick
        // is then handed to the reconciler as a transition.
        if (!safeEquals(nextScope, playbackScopeId)) {
            onScopeChanged(nextEffective, nextScope);
        } else {
            effectiveRegionId = nextEffective;
            playbackScopeId = nextScope;
        }

        // The return value is ignored here because selection runs unconditionally on poll ticks.
        prepareNaturalEndReselectIfNeeded();
        selectDesiredTrack(client);
        reconcileDesiredState();
    }

    /**
     * Re-pick desired when a track ended on its own so replaying the same track at stream end is allowed.
     * Does nothing during fade/crossfade/gap.
     *
     * @return true if desired track may have changed
     */
    private boolean prepareNaturalEndReselectIfNeeded() {
        // Mid-transition, the transition already owns the next track, so nothing is reselected.
        if (phase != Phase.IDLE && phase != Phase.STABLE) {
            return false;
        }
        if (isAnyTrackActiveOrStarting()) {
            return false;
        }
        if (!slots[activeSlot].isStreamFinished()) {
            return false;
        }
        // For example, when a region track ends and nothing else is active, the hold is cleared
        // and a new pick is forced. The following pick can then follow the normal gap rules
        // instead of holding on the finished track.
        if (hasPlayedTrackInScope && desiredTrackId != null) {
            sameTrackRestartDebounceTicks = 0;
            forcePickNewTrack = true;
            return true;
        }
        return false;
    }

    private int fadeOutTicks() {
        // Uses the effective region's fade setting, or the fallback value when no region is
        // effective. In both cases the value is clamped to 0–30 s.
        ClientMusicConfigState.RegionMusicView region = getActivePlaybackView();
        double seconds = region == null
            ? ArdaMusicClient.getMusicConfigState().getFallbackFadeOutSeconds()
            : region.fadeOutSeconds;
        return secondsToTicks(seconds);
    }

    private int fadeInTicks() {
        ClientMusicConfigState.RegionMusicView region = getActivePlaybackView();
        double seconds = region == null
            ? ArdaMusicClient.getMusicConfigState().getFallbackFadeInSeconds()
            : region.fadeInSeconds;
        return secondsToTicks(seconds);
    }

    private int overlapTicks() {
        int fo = fadeOutTicks();
        int fi = fadeInTicks();
        ClientMusicConfigState.RegionMusicView region = getActivePlaybackView();
        double seconds = region == null
            ? ArdaMusicClient.getMusicConfigState().getFallbackCrossfadeOverlapSeconds()
            : region.crossfadeOverlapSeconds;
        int ov = secondsToTicks(seconds);
        // The overlap is capped by both fades. For example, a 60-tick fade-out, a 40-tick fade-in
        // and an 80-tick overlap give 40.
        return Math.min(ov, Math.min(fo, fi));
    }

    private void updateFallbackReadiness(String nextActive) {
        // The first poll of a new id resets the count to 0, and the next poll with the same id
        // raises it to 1. That makes the manager ready, and it stays ready until resetRuntime
        // runs.
        if (safeEquals(lastPolledRegionId, nextActive)) {
            stableRegionPollCount++;
        } else {
            lastPolledRegionId = nextActive;
            stableRegionPollCount = 0;
        }
        if (stableRegionPollCount >= STABLE_POLLS_FOR_FALLBACK) {
            regionManagerReady = true;
        }
    }

    private boolean canUseFallback() {
        // With these constants, fallback needs at least one repeated region poll plus at least two
        // consecutive polls without an effective region.
        return regionManagerReady
            && stableRegionPollCount >= STABLE_POLLS_FOR_FALLBACK
            && consecutiveNoRegionPolls >= NO_REGION_POLLS_FOR_FALLBACK;
    }

    private void updateNoRegionPolling(String nextEffective) {
        if (nextEffective == null) {
            consecutiveNoRegionPolls++;
        } else {
            consecutiveNoRegionPolls = 0;
        }
    }

    private void onScopeChanged(String nextEffective, String nextScope) {
        // Audio is left running. The next selectDesiredTrack pick drives any fade or crossfade.
        effectiveRegionId = nextEffective;
        playbackScopeId = nextScope;
        shuffleQueue = List.of();
        shuffleIndex = 0;
        hasPlayedTrackInScope = false;
        lastPlayedTrackId = null;
        sameTrackRestartDebounceTicks = 0;
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;
        phaseTicksRemaining = 0;
        // Don't stop/fade current audio yet — selectDesiredTrack will pick and queue the
        // next track; reconcileDesiredState handles the actual transition.
        // Poll next tick so scope changes can fade quickly.
        priorityLeadSatisfied = false;
        pollCounter = POLL_INTERVAL_TICKS;
    }

    private void selectDesiredTrack(class_310 client) {
        // During an active transition, keep the same desired track; advancePhase uses it.
        if (!forcePickNewTrack
            && (phase == Phase.WAIT_GAP
            || phase == Phase.FADE_OUT
            || phase == Phase.FADE_IN
            || phase == Phase.CROSSFADE)) {
            return;
        }
        // During the hold, a track that is still playing keeps its desired id without reselection.
        if (sameTrackRestartDebounceTicks > 0
            && desiredTrackId != null
            && isAnyTrackActiveOrStarting()) {
            return;
        }

        // Cleared first, so every early return below leaves no desired track. The reconciler then
        // fades out anything playing.
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;

        // Fallback branch. It only runs when no region with music is effective and the fallback
        // debounce has passed.
        if (effectiveRegionId == null) {
            if (!canUseFallback()) {
                return;
            }
            List<String> raw = ArdaMusicClient.getMusicConfigState().getEffectiveFallbackTracks(currentWorldId(client));
            List<String> playable = new ArrayList<>();
            for (String track : raw) {
                if (isPlayable(track)) {
                    playable.add(track);
                }
            }
            if (playable.isEmpty()) {
                return;
            }

            String currentTrack = slots[activeSlot].getCurrentTrackId();
            // A fallback track that is still playing continues unless a new pick was forced.
            if (!forcePickNewTrack && currentTrack != null && playable.contains(currentTrack) && isAnyTrackActiveOrStarting()) {
                desiredTrackId = currentTrack;
                desiredReason = "Continuing current track";
                return;
            }

            String nextShuffle = chooseNextShuffleFromPlayable(playable);
            if (nextShuffle != null) {
                desiredTrackId = nextShuffle;
                // The gap applies only when nothing is active and a track already played in this
                // scope. A switch away from a playing track gets no gap, so it can crossfade.
                boolean afterNaturalEnd = !isAnyTrackActiveOrStarting() && hasPlayedTrackInScope;
                desiredGapTicks = afterNaturalEnd ? getFallbackGapTicks() : 0;
                desiredReason = afterNaturalEnd ? "Next shuffled fallback" : "Shuffled fallback";
            }
            return;
        }

        // Region branch. With no config view for the effective region, nothing is desired.
        ClientMusicConfigState.RegionMusicView regionMusic = ArdaMusicClient.getMusicConfigState().getRegion(effectiveRegionId);
        if (regionMusic == null) {
            return;
        }

        String priority = normalize(regionMusic.priorityTrack);
        // Until the priority track has started in this scope, it is chosen first whenever it is
        // playable.
        if (!priorityLeadSatisfied && isPlayable(priority)) {
            desiredTrackId = priority;
            desiredReason = "Priority track";
            return;
        }

        String currentTrack = slots[activeSlot].getCurrentTrackId();
        // A current track continues if it is in the region's list or is the region's priority
        // track, it is still active, and no new pick was forced.
        boolean continuingByList = regionMusic.tracks != null && regionMusic.tracks.contains(currentTrack);
        boolean continuingPriority = priority != null && safeEquals(currentTrack, priority);
        if (!forcePickNewTrack && currentTrack != null && (continuingByList || continuingPriority) && isAnyTrackActiveOrStarting()) {
            desiredTrackId = currentTrack;
            desiredReason = "Continuing current track";
            return;
        }

        List<String> playable = new ArrayList<>();
        if (regionMusic.tracks != null) {
            for (String track : regionMusic.tracks) {
                if (isPlayable(track)) {
                    playable.add(track);
                }
            }
        }
        // Once priority has led in this scope, it joins the shuffle deck.
        if (priorityLeadSatisfied && isPlayable(priority) && !playable.contains(priority)) {
            playable.add(priority);
        }

        String nextShuffle = chooseNextShuffleFromPlayable(playable);
        if (nextShuffle != null) {
            desiredTrackId = nextShuffle;
            boolean afterNaturalEnd = !isAnyTrackActiveOrStarting() && hasPlayedTrackInScope;
            desiredGapTicks = afterNaturalEnd ? getRegionGapTicks(effectiveRegionId) : 0;
            desiredReason = afterNaturalEnd ? "Next shuffled track" : "Shuffled track";
        }
    }

    /** Next track from shuffle, skipping the last played track when more than one option exists. */
    private String chooseNextShuffleFromPlayable(List<String> playable) {
        // An empty list returns null without clearing forcePickNewTrack.
        if (playable == null || playable.isEmpty()) {
            return null;
        }
        // A forced pick is made once; transitions and gaps that follow keep it.
        forcePickNewTrack = false;
        // Tracks still on hard cooldown are removed before queue checks, so the queue reflects
        // only tracks allowed right now.
        List<String> pool = applyHardCooldown(playable);
        String avoidRepeat = resolveLastTrackForRepeatAvoidance();
        // The queue is rebuilt when it is exhausted, when the pool holds a track that is missing
        // from the queue, or when a track still to come has left the pool.
        if (shuffleQueue.isEmpty()
            || shuffleIndex >= shuffleQueue.size()
            || !shuffleQueue.containsAll(pool)
            || !pool.containsAll(shuffleQueue.subList(shuffleIndex, shuffleQueue.size()))) {
            buildShuffleQueue(pool, avoidRepeat);
        }
        if (shuffleIndex >= shuffleQueue.size()) {
            buildShuffleQueue(pool, avoidRepeat);
        }
        String pick = shuffleQueue.get(shuffleIndex++);
        // A pick equal to the track just heard is skipped when another option exists. For example,
        // with pool [A, B] and A just played, a drawn A gives way to the next queued non-A.
        if (pool.size() > 1 && avoidRepeat != null && pick.equals(avoidRepeat)) {
            pick = skipRepeatInQueue(pick, avoidRepeat, pool);
        }
        return pick;
    }

    /** Filters the playable tracks through the hard cooldown. */
    private List<String> applyHardCooldown(List<String> playable) {
        // Uses the wall-clock time in milliseconds, so cooldowns keep running across phases and
        // ticks.
        return trackHardCooldown.filterPlayable(playable, System.currentTimeMillis());
    }

    private void recordTrackPlayStart(String trackId) {
        trackHardCooldown.recordStart(trackId);
    }

    /**
     * The active slot's track is preferred, and the last started track is used when the slot is
     * empty.
     */
    private String resolveLastTrackForRepeatAvoidance() {
        String current = slots[activeSlot].getCurrentTrackId();
        if (current != null) {
            return current;
        }
        return lastPlayedTrackId;
    }

    /**
     * Shuffles a copy of the pool. If the avoided track lands first, it swaps with the first
     * different entry; for example, [A, C, B] with A avoided becomes [C, A, B].
     */
    private void buildShuffleQueue(List<String> playable, String avoidFirst) {
        shuffleQueue = new ArrayList<>(playable);
        Collections.shuffle(shuffleQueue, random);
        shuffleIndex = 0;
        if (playable.size() <= 1 || avoidFirst == null || !shuffleQueue.get(0).equals(avoidFirst)) {
            return;
        }
        for (int i = 1; i < shuffleQueue.size(); i++) {
            if (!shuffleQueue.get(i).equals(avoidFirst)) {
                Collections.swap(shuffleQueue, 0, i);
                return;
            }
        }
    }

    /**
     * Consumes queue entries until one differs from the avoided track. If the queue runs out, it
     * is rebuilt, which puts a different track first when the pool allows it.
     */
    private String skipRepeatInQueue(String repeatPick, String avoidRepeat, List<String> playable) {
        while (shuffleIndex < shuffleQueue.size()) {
            String candidate = shuffleQueue.get(shuffleIndex++);
            if (!candidate.equals(avoidRepeat)) {
                return candidate;
            }
        }
        buildShuffleQueue(playable, avoidRepeat);
        return shuffleQueue.get(shuffleIndex++);
    }

    private void reconcileDesiredState() {
        // Runs on every tick, poll or not, so the 100-tick hold counts real ticks.
        if (sameTrackRestartDebounceTicks > 0) {
            sameTrackRestartDebounceTicks--;
        }

        // A skip resets the hold. If the current track is still the desired one, a new pick is
        // forced at once, using the client from class_310.method_1551().
        if (skipRequested) {
            skipRequested = false;
            sameTrackRestartDebounceTicks = 0;
            String currentTrack = slots[activeSlot].getCurrentTrackId();
            if (currentTrack != null) {
                if (safeEquals(currentTrack, desiredTrackId)) {
                    forcePickNewTrack = true;
                    selectDesiredTrack(class_310.method_1551());
                }
                // If no new pick exists, the desired id may now be null, and the transition is
                // then a plain fade-out.
                startTransitionTo(desiredTrackId, "Skipped track");
                return;
            }
        }

        // Transitions finish inside advancePhase, so reconciliation waits until they return to
        // IDLE or STABLE.
        if (phase == Phase.FADE_OUT || phase == Phase.WAIT_GAP || phase == Phase.FADE_IN || phase == Phase.CROSSFADE) {
            return;
        }

        String currentTrack = slots[activeSlot].getCurrentTrackId();
        boolean currentActive = isAnyTrackActiveOrStarting();
        boolean sameTrack = safeEquals(currentTrack, desiredTrackId);

        if (desiredTrackId == null) {
            // Anything still playing fades out when nothing is desired.
            if (currentTrack != null && currentActive) {
                startTransitionTo(null, "No desired track");
                return;
            }
            phase = Phase.IDLE;
            status = "No configured region music";
            return;
        }

        if (sameTrack) {
            // Confirming the same active track re-arms the hold, so each reconcile while it plays
            // keeps it at 100 ticks.
            if (currentActive) {
                phase = Phase.STABLE;
                sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
                status = "Continuing track: " + desiredTrackId;
                return;
            }
            // The same track is not active yet and its stream has not finished, so it waits out
            // the hold instead of starting a second copy.
            if (sameTrackRestartDebounceTicks > 0 && !slots[activeSlot].isStreamFinished()) {
                status = "Holding same track: " + desiredTrackId;
                return;
            }
        }

        // A different desired track while something plays takes the fade or crossfade path.
        // Otherwise the desired track starts directly on the active slot.
        if (currentTrack != null && currentActive && !sameTrack) {
            startTransitionTo(desiredTrackId, desiredReason);
            return;
        }

        // Idle: start immediately without forced silence for the crossfade-out duration.
        startDesiredTrack();
    }

    private void startTransitionTo(String nextTrackId, String nextReason) {
        // A crossfade is used only when there is a next track, no gap is pending, and the
        // fade-out, fade-in and overlap are all positive. Otherwise the code fades out first, or
        // stops at once when the fade-out is 0 ticks.
        int fo = fadeOutTicks();
        int ov = overlapTicks();
        boolean useCrossfade = nextTrackId != null
            && desiredGapTicks <= 0
            && ov > 0
            && fo > 0
            && fadeInTicks() > 0;

        if (useCrossfade) {
            startCrossfade(nextTrackId, nextReason);
            return;
        }

        desiredTrackId = nextTrackId;
        desiredReason = nextReason;
        if (fo <= 0) {
            slots[activeSlot].stop();
            if (desiredTrackId == null) {
                phase = Phase.IDLE;
                status = "No desired track";
            } else if (desiredGapTicks > 0) {
                enterWaitGap();
            } else {
                phase = Phase.IDLE;
                startDesiredTrack();
            }
            return;
        }
        phase = Phase.FADE_OUT;
        phaseTicksRemaining = fo;
    }

    private void startCrossfade(String nextTrackId, String nextReason) {
        // Plays the incoming track on the other slot.
        phase = Phase.CROSSFADE;
        crossfadeOutgoingSlot = activeSlot;
        crossfadeIncomingSlot = 1 - activeSlot;
        crossfadeTick = 0;
        crossfadeIncomingStarted = false;
        crossfadeIncomingTrackId = nextTrackId;
        desiredTrackId = nextTrackId;
        desiredReason = nextReason;

        int fo = fadeOutTicks();
        int fi = Math.max(1, fadeInTicks());
        int ov = overlapTicks();
        // The incoming track starts once only the overlap remains of the fade-out. For example, fo
        // 60, fi 40 and ov 40 give a start at tick 20 and a total of 60 ticks; fo 60, fi 100 and
        // ov 30 give a start at 30 and a total of 130.
        crossfadeStartIncomingAt = Math.max(0, fo - ov);
        crossfadeTotalTicks = Math.max(fo, crossfadeStartIncomingAt + fi);
    }

    private void startDesiredTrack() {
        // A pending gap is served before playing, so this method may only enter WAIT_GAP.
        if (desiredTrackId == null) {
            phase = Phase.IDLE;
            status = "No desired track";
            return;
        }
        if (desiredGapTicks > 0) {
            enterWaitGap();
            return;
        }

        Path path = ArdaMusicClient.getMusicLibrary().resolveTrackPath(desiredTrackId);
        // Fade-in is at least one tick so the progress division in advancePhase never divides by
        // zero.
        int fi = Math.max(1, fadeInTicks());
        float startVol = effectiveVol(FADE_MIN_VOLUME, desiredTrackId);
        // Playback starts at the minimum envelope, scaled by the track's volume. On failure, the
        // slot's last error, if any, becomes the status and the phase stays IDLE.
        if (!slots[activeSlot].play(desiredTrackId, path, startVol)) {
            status = slots[activeSlot].getLastError() == null
                ? "Failed to play track"
                : slots[activeSlot].getLastError();
            phase = Phase.IDLE;
            return;
        }

        // Bookkeeping after a successful start: grace and hold timers, play history, cooldown,
        // server report, overlay and priority-lead marking.
        startupGraceTicksRemaining = TRACK_START_GRACE_TICKS;
        hasPlayedTrackInScope = true;
        lastPlayedTrackId = desiredTrackId;
        recordTrackPlayStart(desiredTrackId);
        forcePickNewTrack = false;
        sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
        phase = Phase.FADE_IN;
        phaseTicksRemaining = fi;
        status = (desiredReason == null ? "Playing track" : desiredReason) + ": " + desiredTrackId;
        reportTrackStarted(desiredTrackId, true);
        TrackInfoOverlay.showCurrentIfEnabled();
        markPriorityLeadIfPlaying(desiredTrackId);
    }

    private void advancePhase() {
        // The fade lengths are re-read every tick, so config changes alter a running fade's speed.
        // FADE_OUT divides by its fade length, floored at 1.
        if (startupGraceTicksRemaining > 0) {
            startupGraceTicksRemaining--;
        }

        int fo = fadeOutTicks();
        int fi = Math.max(1, fadeInTicks());

        switch (phase) {
            case FADE_OUT -> {
                phaseTicksRemaining = Math.max(0, phaseTicksRemaining - 1);
                // Linear fade to zero. For example, with fo 40 and 30 ticks left, the envelope is
                // 0.75 before the per-track volume is applied.
                int denom = Math.max(1, fo);
                String fadeOutTrack = slots[activeSlot].getCurrentTrackId();
                slots[activeSlot].setVolume(effectiveVol((float) phaseTicksRemaining / denom, fadeOutTrack));
                // At zero the slot stops, and the code goes idle, enters the pending gap, or
                // starts the desired track on the same slot.
                if (phaseTicksRemaining == 0) {
                    slots[activeSlot].stop();
                    if (desiredTrackId == null) {
                        phase = Phase.IDLE;
                        status = "No desired track";
                    } else if (desiredGapTicks > 0) {
                        enterWaitGap();
                    } else {
                        phase = Phase.IDLE;
                        startDesiredTrack();
                    }
                }
            }
            case WAIT_GAP -> {
                phaseTicksRemaining = Math.max(0, phaseTicksRemaining - 1);
                if (phaseTicksRemaining == 0) {
                    phase = Phase.IDLE;
                    startDesiredTrack();
                }
            }
            case FADE_IN -> {
                phaseTicksRemaining = Math.max(0, phaseTicksRemaining - 1);
                // For example, with fi 40 and 20 ticks left, progress is 0.5 and the envelope is
                // 0.35 + 0.65 × 0.5 = 0.675.
                float progress = 1.0F - ((float) phaseTicksRemaining / fi);
                String fadeInTrack = desiredTrackId != null ? desiredTrackId : slots[activeSlot].getCurrentTrackId();
                float envelope = FADE_MIN_VOLUME + (1.0F - FADE_MIN_VOLUME) * progress;
                slots[activeSlot].setVolume(effectiveVol(envelope, fadeInTrack));
                if (phaseTicksRemaining == 0) {
                    // The final tick sets exactly full volume, so the track doesn't stay slightly
                    // below 1.0.
                    slots[activeSlot].setVolume(effectiveVol(1.0F, fadeInTrack));
                    phase = Phase.STABLE;
                }
            }
            case CROSSFADE -> advanceCrossfade(fo, fi);
            default -> {
            }
        }
    }

    private void advanceCrossfade(int fo, int fi) {
        int t = crossfadeTick;

        // The incoming start is tried once the tick reaches the start offset. On failure, the
        // outgoing track returns to full volume and the desired track is started on the active
        // slot, which is still the outgoing slot.
        if (!crossfadeIncomingStarted && t >= crossfadeStartIncomingAt) {
            Path path = ArdaMusicClient.getMusicLibrary().resolveTrackPath(crossfadeIncomingTrackId);
            if (path == null || !slots[crossfadeIncomingSlot].play(crossfadeIncomingTrackId, path, effectiveVol(FADE_MIN_VOLUME, crossfadeIncomingTrackId))) {
                String outTrack = slots[crossfadeOutgoingSlot].getCurrentTrackId();
                slots[crossfadeOutgoingSlot].setVolume(effectiveVol(1.0F, outTrack));
                phase = Phase.IDLE;
                startDesiredTrack();
                return;
            }
            crossfadeIncomingStarted = true;
            recordTrackPlayStart(crossfadeIncomingTrackId);
            markPriorityLeadIfPlaying(crossfadeIncomingTrackId);
        }

        if (t < fo) {
            // The outgoing track fades linearly from 1 to 0 over fo ticks and is stopped on every
            // tick after that.
            float outVol = fo <= 0 ? 0.0F : 1.0F - ((float) t / fo);
            String outTrack = slots[crossfadeOutgoingSlot].getCurrentTrackId();
            slots[crossfadeOutgoingSlot].setVolume(effectiveVol(outVol, outTrack));
        } else {
            slots[crossfadeOutgoingSlot].stop();
        }

        if (crossfadeIncomingStarted) {
            int tIn = t - crossfadeStartIncomingAt;
            // Uses tIn + 1 so the first incoming tick is already above the minimum. For example,
            // with fi 40 and tIn 0, progress is 0.025 and the envelope is about 0.366.
            float prog = fi <= 0 ? 1.0F : Math.min(1.0F, (float) (tIn + 1) / fi);
            float envelope = FADE_MIN_VOLUME + (1.0F - FADE_MIN_VOLUME) * prog;
            slots[crossfadeIncomingSlot].setVolume(effectiveVol(envelope, crossfadeIncomingTrackId));
        }

        crossfadeTick++;
        // On completion, the outgoing slot stops, the incoming slot becomes active at full volume,
        // and the same bookkeeping as a direct start is done. The cooldown and priority lead were
        // already recorded when the incoming track started.
        if (crossfadeTick >= crossfadeTotalTicks) {
            slots[crossfadeOutgoingSlot].stop();
            slots[crossfadeIncomingSlot].setVolume(effectiveVol(1.0F, crossfadeIncomingTrackId));
            activeSlot = crossfadeIncomingSlot;
            phase = Phase.STABLE;
            startupGraceTicksRemaining = TRACK_START_GRACE_TICKS;
            hasPlayedTrackInScope = true;
            lastPlayedTrackId = crossfadeIncomingTrackId;
            forcePickNewTrack = false;
            sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
            status = (desiredReason == null ? "Playing track" : desiredReason) + ": " + crossfadeIncomingTrackId;
            reportTrackStarted(crossfadeIncomingTrackId, true);
            TrackInfoOverlay.showCurrentIfEnabled();
            crossfadeIncomingStarted = false;
            crossfadeIncomingTrackId = null;
        }
    }

    private void enterWaitGap() {
        // The gap is consumed here, so the startDesiredTrack call at the end of the gap plays the
        // track instead of re-entering WAIT_GAP. For example, 100 ticks show as "5.0s".
        int gapTicks = desiredGapTicks;
        desiredGapTicks = 0;
        phase = Phase.WAIT_GAP;
        phaseTicksRemaining = gapTicks;
        status = "Gap before next track: " + (gapTicks / 20.0F) + "s";
    }

    private int getRegionGapTicks(String regionId) {
        // Draws a whole number of seconds, min and max inclusive. For example, min 10 and max 20
        // give 10 + nextInt(11), which is 200–400 ticks. Negative values count as 0, and a max
        // below min is raised to min.
        if (regionId == null) {
            return 0;
        }
        ClientMusicConfigState.RegionMusicView region = ArdaMusicClient.getMusicConfigState().getRegion(regionId);
        if (region == null) {
            return 0;
        }
        int min = Math.max(0, region.gapMinSeconds);
        int max = Math.max(min, region.gapMaxSeconds);
        int value = max == min ? min : min + random.nextInt((max - min) + 1);
        return value * 20;
    }

    private int getFallbackGapTicks() {
        int min = Math.max(0, ArdaMusicClient.getMusicConfigState().getFallbackGapMinSeconds());
        int max = Math.max(min, ArdaMusicClient.getMusicConfigState().getFallbackGapMaxSeconds());
        int value = max == min ? min : min + random.nextInt((max - min) + 1);
        return value * 20;
    }

    private String resolveEffectiveRegion(String startRegionId, List<Region> activeChain) {
        // Walks the chain from its last entry toward its first. The first region whose view has a
        // priority track or a non-empty track list wins, and the deepest id is only used when no
        // chain entry qualifies.
        if (activeChain != null && !activeChain.isEmpty()) {
            for (int i = activeChain.size() - 1; i >= 0; i--) {
                Region region = activeChain.get(i);
                if (region == null || region.getId() == null || region.getId().isBlank()) {
                    continue;
                }
                ClientMusicConfigState.RegionMusicView view = ArdaMusicClient.getMusicConfigState().getRegion(region.getId());
                if (view == null) {
                    continue;
                }
                boolean hasPriority = normalize(view.priorityTrack) != null;
                boolean hasTracks = view.tracks != null && !view.tracks.isEmpty();
                if (hasPriority || hasTracks) {
                    return region.getId();
                }
            }
        }

        if (startRegionId == null || startRegionId.isBlank()) {
            return null;
        }

        ClientMusicConfigState.RegionMusicView direct = ArdaMusicClient.getMusicConfigState().getRegion(startRegionId);
        if (direct == null) {
            return null;
        }

        boolean hasPriority = normalize(direct.priorityTrack) != null;
        boolean hasTracks = direct.tracks != null && !direct.tracks.isEmpty();
        return (hasPriority || hasTracks) ? startRegionId : null;
    }

    private boolean isPlayable(String trackId) {
        // A track is playable when its normalized id ends in ".ogg" (case-insensitive) and the
        // music library reports it present.
        String normalized = normalize(trackId);
        return normalized != null
            && normalized.toLowerCase(Locale.ROOT).endsWith(".ogg")
            && ArdaMusicClient.getMusicLibrary().hasTrack(normalized);
    }

    private void resetRuntime(String reason) {
        // Returns to the state of a fresh instance for scope, shuffle, poll debounce and cooldown.
        // Both slots are stopped and slot 0 becomes active.
        slots[0].stop();
        slots[1].stop();
        activeSlot = 0;
        phase = Phase.IDLE;
        phaseTicksRemaining = 0;
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;
        activeRegionId = null;
        effectiveRegionId = null;
        playbackScopeId = null;
        shuffleQueue = List.of();
        shuffleIndex = 0;
        hasPlayedTrackInScope = false;
        lastPlayedTrackId = null;
        startupGraceTicksRemaining = 0;
        sameTrackRestartDebounceTicks = 0;
        lastPolledRegionId = null;
        stableRegionPollCount = 0;
        consecutiveNoRegionPolls = 0;
        regionManagerReady = false;
        crossfadeIncomingStarted = false;
        crossfadeIncomingTrackId = null;
        trackHardCooldown.clear();
        status = reason;
        priorityLeadSatisfied = false;
    }

    private void markPriorityLeadIfPlaying(String trackId) {
        // The priority lead counts as satisfied only when the started track equals the effective
        // region's normalized priority track.
        ClientMusicConfigState.RegionMusicView view = getActivePlaybackView();
        if (view == null) {
            return;
        }
        String priority = normalize(view.priorityTrack);
        if (priority != null && safeEquals(trackId, priority)) {
            priorityLeadSatisfied = true;
        }
    }

    private void suppressVanillaMusic(class_310 client) {
        // Runs every tick, calling method_4859 on the object from method_1538 when one exists.
        if (client.method_1538() != null) {
            client.method_1538().method_4859();
        }
    }

    private void applyPreviewDucking() {
        // Preview state is checked every tick, so both slots duck or unduck as soon as it changes.
        if (ClientMusicPreviewState.isActive()) {
            duckPlayback();
        } else {
            unduckPlayback();
        }
    }

    private boolean isAnyTrackActiveOrStarting() {
        // During a crossfade, either slot counts, but the incoming slot counts only after it has
        // started. Otherwise the active slot counts, as do the start grace and any FADE_IN phase.
        if (phase == Phase.CROSSFADE) {
            return slots[crossfadeOutgoingSlot].hasActivePlayback()
                || (crossfadeIncomingStarted && slots[crossfadeIncomingSlot].hasActivePlayback())
                || startupGraceTicksRemaining > 0;
        }
        return slots[activeSlot].hasActivePlayback()
            || startupGraceTicksRemaining > 0
            || phase == Phase.FADE_IN;
    }

    private static boolean safeEquals(String a, String b) {
        // Two nulls are equal, and null never equals a non-null value.
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        // For example, " music\\a.ogg " becomes "music/a.ogg", and a blank string becomes null.
        String cleaned = value.trim().replace("\\", "/");
        return cleaned.isEmpty() ? null : cleaned;
    }

    private int secondsToTicks(double seconds) {
        // Clamped to 0–30 s and rounded at 20 ticks per second. For example, 1.26 s gives 25 ticks
        // and 45 s gives 600.
        double clamped = Math.max(0.0, Math.min(30.0, seconds));
        return (int) Math.round(clamped * 20.0);
    }

    private ClientMusicConfigState.RegionMusicView getActivePlaybackView() {
        // Returns null in fallback or no-music scope, so fade timings then come from the fallback
        // settings.
        if (effectiveRegionId == null) {
            return null;
        }
        return ArdaMusicClient.getMusicConfigState().getRegion(effectiveRegionId);
    }

    private static String currentWorldId(class_310 client) {
        // The world id string comes from field_1687's method_27983().method_29177(). It is empty
        // without a field_1687.
        if (client == null || client.field_1687 == null) {
            return "";
        }
        return client.field_1687.method_27983().method_29177().toString();
    }

    private void reportTrackStarted(String trackId, boolean inGameTrack) {
        // Writes the track id with method_10814, then the boolean, and sends both on
        // REPORT_TRACK_STARTED. A null id sends nothing.
        if (trackId == null) {
            return;
        }
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(trackId);
        out.writeBoolean(inGameTrack);
        ClientPlayNetworking.send(ArdaMusicPackets.REPORT_TRACK_STARTED, out);
    }
}
