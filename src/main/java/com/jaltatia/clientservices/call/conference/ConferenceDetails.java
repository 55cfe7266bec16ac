/*
 * A package-private, mutable bag of conference settings and status whose fields have package
 * access, so classes in this package read and write them directly. The constructor only fills in
 * defaults; every boolean starts false, and the strings, end time and streaming status start null.
 */
package com.jaltatia.clientservices.call.conference;

import java.util.Date;

/**
 * For internal SDK use.
 */

class ConferenceDetails
{
    boolean
        mIsVideoSelfSeeActive,
        mIsVideoParticipantNameDisplayActive,
        mIsAlwaysDisplayActiveSpeakerVideoActive,
        mIsMultiplePresentersSupportActive,
        mIsLectureModeActive,
        mIsEventConference,
        mIsPinRequiredToBecomeModerator,
        mIsModeratorPasscodeNeeded,
        mIsLocked,
        mIsVideoAllowed,
        mIsContinuationActive,
        mIsEntryExitToneActive,
        mIsConferenceWaitingToStart,
        mIsMeetingEndTimeSpecified,
        mSlidesAvailable;

    String
        mConferenceSubject,
        mWebConferenceURI,
        mConferenceBrandName,
        mConferenceStreamingURI;

    ConferenceStreamingStatus
        mStreamingStatus;

    Date
        m_MeetingEndTime;

    int
        mActiveSpeakerVideoPosition = 0;

    VideoLayout
        mCurrentVideoLayout = VideoLayout.NONE;

    /**
     * Always starts with exactly one entry, so readers never see an empty array before it is
     * replaced.
     */
    VideoLayout[]
        mAvailableVideoLayouts = new VideoLayout[1];

    ConferenceRecordingStatus
        mRecordingStatus;

    ConferenceEncryptionStatus
        mEncryptionStatus;

    ConferenceDetails()
    {
        // This entry matches the NONE current layout, so the lone available layout is the current
        // one.
        mAvailableVideoLayouts[0] = VideoLayout.NONE;
        mRecordingStatus = ConferenceRecordingStatus.OFF;
        mEncryptionStatus = ConferenceEncryptionStatus.UNKNOWN;
    }
}
