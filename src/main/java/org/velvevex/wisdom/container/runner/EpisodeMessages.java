/*
 * Message type names exchanged with a running episode, kept as string constants so both sides
 * match on the exact text.
 */
package org.velvevex.wisdom.container.runner;

public class EpisodeMessages {
    public static final String EPISODE_READY = "EpisodeReady";
    public static final String EPISODE_PROGRESS_UPDATE = "EpisodeProgressUpdate";
    public static final String TRACKING = "Tracking";
    public static final String STORE_EPISODE_DATA_REQUEST = "StoreEpisodeDataRequest";
    public static final String PLAY_SOUND_REQUEST = "PlaySoundRequest";
    public static final String CHANGE_MUTE_STATE_REQUEST = "ChangeMuteStateRequest";
    public static final String MULTIPLAYER_CHECK_MESSAGES_REQUEST = "MultiplayerCheckMessagesRequest";
    public static final String EPISODE_RECORDED_DATA = "EpisodeRecordingData";
    public static final String MACHINE_VOICEOVER_MISSING = "MachineVoiceoverMissing";
    public static final String MULTIPLAYER_IN_GAME_MESSAGE = "MultiplayerInGameMessage";
    public static final String UPDATE_SOUND_REQUEST = "UpdateSoundRequest";
    public static final String STOP_SOUND_REQUEST = "StopSoundRequest";
    public static final String EPISODE_TRIGGER_REQUEST = "EpisodeTriggerRequest";
    public static final String OUTFIT_SELECTED = "OutfitSelected";

    /**
     * Names for starting, finishing and aborting an episode run.
     */
    public static final String START_EPISODE = "StartEpisode";
    public static final String FINISH_EPISODE = "FinishEpisode";
    public static final String ABORT_EPISODE = "AbortEpisode";

    /**
     * Names for the problem cycle: presenting a problem or its intro, submitting a solution,
     * resetting and completing it.
     */
    public static final String PRESENT_PROBLEM = "PresentProblem";
    public static final String PRESENT_PROBLEM_INTRO = "PresentProblemIntro";
    public static final String SUBMIT_SOLUTION = "SubmitSolution";
    public static final String RESET_PROBLEM = "ResetProblem";
    public static final String COMPLETED_PROBLEM = "CompletedProblem";
}
