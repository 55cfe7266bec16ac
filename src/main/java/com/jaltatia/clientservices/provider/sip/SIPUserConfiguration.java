package com.jaltatia.clientservices.provider.sip;

import com.jaltatia.clientservices.call.MediaEncryptionType;
import com.jaltatia.clientservices.common.ConnectionPolicy;
import com.jaltatia.clientservices.common.SecurityPolicy;
import com.jaltatia.clientservices.credentials.CredentialProvider;
import com.jaltatia.clientservices.user.CallDenialPolicy;
import com.jaltatia.clientservices.user.MediaAddressMode;
import com.jaltatia.clientservices.user.MediaTransportPreference;
import com.jaltatia.clientservices.user.OutboundSubscriptionConfiguration;
import com.jaltatia.clientservices.user.SignalingAddressMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The configuration for SIP instances.
 * 
 * When a SIPUserConfiguration instance is created it is initialized with the
 * default native configuration settings used by the underlying protocol stack.
 */
public class SIPUserConfiguration {

    /**
     * Initializes all fields of the SIPUserConfiguration instance with the default configuration
     * settings used by the underlying native protocol stack.
     */
    public SIPUserConfiguration() {
        // The two nested configurations are created before the native call. Each runs its own
        // native initializer, and the native call below then sees non-null nested objects.
        // Swapping the order would let these assignments replace anything the native call had set
        // for these two fields.
        mSIPClientConfiguration = new SIPClientConfiguration();
        mSIPAgentConfiguration = new SIPAgentConfiguration();
        // Runs last, so its values are the starting state. Fields it does not assign keep their
        // Java defaults (false, 0, null).
        initializeWithNativeConfiguration();
    }
    
    /**
     * <p>Getter for the connection's enabled property.</p>
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return <code>true</code> if the connection is enabled; <code>false</code> otherwise.
     */
    public boolean isEnabled() {
        return mEnabled;
    }
    
    /**
     * Setter for the connection's enabled property. This property is modifiable.
     * 
     * @param enabled <code>true</code> if the connection should be enabled; <code>false</code>
     * otherwise.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
    
    /**
     * Getter for the connection policy.
     * 
     * <p>This property is modifiable.</p> 
     * 
     * @return the connection policy for a SIP connection.
     */
    public ConnectionPolicy getConnectionPolicy() {
        // Returns the stored reference; no copy is made.
        return mConnectionPolicy;
    }
    
    /**
     * Setter for the connection policy. This property is modifiable.
     * 
     * @param connectionPolicy New ConnectionPolicy.
     */
    public void setConnectionPolicy(ConnectionPolicy connectionPolicy) {
        // Any reference, null included, is kept as is.
        mConnectionPolicy = connectionPolicy;
    }

    /**
     * Getter for the SIP client configuration parameters.
     * 
     * <p>This property is modifiable.</p> 
     * 
     * @return A SIPClientConfiguration object containing all of the SIP instance's client
     * configuration parameters.
     */
    public SIPClientConfiguration getSIPClientConfiguration() {
        // Returns the live nested object, not a copy. Changes made through it change this
        // configuration directly.
        return mSIPClientConfiguration;
    }
    
    /**
     * Setter for the SIP client configuration parameters. This property is modifiable.
     * 
     * @param sipClientConfiguration New client configuration.
     */
    public void setSIPClientConfiguration(SIPClientConfiguration sipClientConfiguration) {
        // Replaces the nested object. A reference obtained earlier from the getter keeps pointing
        // at the old object, so edits through it no longer reach this configuration. null is
        // accepted and is then returned by the getter.
        mSIPClientConfiguration = sipClientConfiguration;
    }
    
    /**
     * Getter for the SIP agent configuration parameters.
     * 
     * <p>This property is modifiable.</p> 
     * 
     * @return A SIPAgentConfiguration object containing all of the SIP instance's agent
     * configuration parameters.
     */
    public SIPAgentConfiguration getSIPAgentConfiguration() {
        // Returns the live nested object. Its credential provider is a separate field from this
        // class's mCredentialProvider, and neither follows the other.
        return mSIPAgentConfiguration;
    }
    
    /**
     * Setter for the SIP agent configuration parameters. This property is modifiable.
     * 
     * @param sipAgentConfiguration New agent configuration.
     */
    public void setSIPAgentConfiguration(SIPAgentConfiguration sipAgentConfiguration) {
        // Replacing the agent configuration does not touch this class's own credential provider or
        // enabled flag.
        mSIPAgentConfiguration = sipAgentConfiguration;
    }

    /**
     * Getter for the user id.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the user id associated with the instance, or blank string if not yet set.
     */
    public String getUserId() {
        return mUserId;
    }
    
    /**
     * Setter for the user id. This property is not modifiable after service initialization.
     * 
     * @param userId A well formatted URI representing userId. Example: {@code sip:user@somedomain},
     * {@code user}, {@code user@somedomain}, {@code user@somedomain:somePort}, etc.
     */
    public void setUserId(String userId) {
        // Stored without parsing. Any of the documented forms, or text in no such form, is kept
        // verbatim.
        mUserId = userId;
    }

    /**
     * Getter for the SIP domain of the user.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the user's SIP domain.
     */
    public String getDomain() {
        return mDomain;
    }
    
    /**
     * Setter for the SIP domain of the user. This property is not modifiable after service 
     * initialization.
     * 
     * @param domain New SIP domain.
     */
    public void setDomain(String domain) {
        // Kept as given; it is not compared with or merged into the user id.
        mDomain = domain;
    }

    /**
     * Getter for the credential provider.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the credential provider associated with the instance, or {@code null} if not yet set.
     */
    public CredentialProvider getCredentialProvider() {
        return mCredentialProvider;
    }
    
    /**
     * Setter for the credential provider. This property is modifiable.
     * 
     * @param credentialProvider New CredentialProvider.
     */
    public void setCredentialProvider(CredentialProvider credentialProvider) {
        // Independent of the agent configuration's credential provider; setting one leaves the
        // other unchanged.
        mCredentialProvider = credentialProvider;
    }
    
    /**
     * Getter for the display name of the user.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the user's display name.
     */
    public String getDisplayName() {
        return mDisplayName;
    }
    
    /**
     * Setter for the display name of the user. This property is not modifiable after service 
     * initialization.
     * 
     * @param displayName New display name.
     */
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }
    
    /**
     * Getter for user preferred language.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     *
     * @return Language code of preferred language.
     */
    public String getLanguage() {
        return mLanguage;
    }
    
    /**
     * Setter for user preferred language. This property is not modifiable after service 
     * initialization.
     *
     * @param language Two character language code used to visually represent the interface.
     */
    public void setLanguage(String language) {
        // No length or format check; the two-character rule in the parameter doc is not enforced
        // here.
        mLanguage = language;
    }
    
    /**
     * Getter for the mobility mode.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the mobility mode.
     */
    public MobilityMode getMobilityMode() {
        return mMobilityMode;
    }
    
    /**
     * Setter for mobility mode. This property is modifiable. 
     * 
     * @param mode New MobilityMode to use.
     */
    public void setMobilityMode(MobilityMode mode) {
        mMobilityMode = mode;
    }
        
    /**
     * Getter for the alternate network type.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the alternate network type.
     */
    public String getAlternateNetwork() {
        return mAlternateNetwork;
    }
    
    /**
     * Setter for the alternate network type. This property is modifiable.
     * 
     * @param alternateNetwork New alternate network to use.
     */
    public void setAlternateNetwork(String alternateNetwork) {
        // Free-form string stored unchanged; null is accepted.
        mAlternateNetwork = alternateNetwork;
    }
    
    /**
     * Getter for the alternate user id for the current user.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the alternate user id to be used by the SIP client when placing a call over an
     * alternate network.
     */
    public String getAlternateAddressOfRecord() {
        return mAlternateAddressOfRecord;
    }
    
    /**
     * Setter for the Alternate user id for the current user.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @param alternateAddressOfRecord New alternate AOR.
     */
    public void setAlternateAddressOfRecord(String alternateAddressOfRecord) {
        // Stored unchanged and not checked against the user id or the domain.
        mAlternateAddressOfRecord = alternateAddressOfRecord;
    }

    /**
     * Getter for the order of preference for crypto suites used for encrypted media.
     * 
     * <p>This property is modifiable. Setting the cipher suite followed by After the
     * provisioning complete flag</p>
     * 
     * @return the configured list of encryption suites in order of preference.
     */
    public List<MediaEncryptionType> getMediaEncryptionTypeList() {
        // Returns the stored list itself, not a copy or a read-only view (unlike the emergency
        // number getters), so a caller's edits change this configuration.
        return mMediaEncryptionTypeList;
    }
    
    /**
     * Setter for the order of preference for crypto suites used for encrypted media.
     * 
     * This property is modifiable.
     * Setting the cipher suite followed by After the
     * provisioning complete flag</p>
     * 
     * @param mediaEncryptionTypeList New encryption suite preference.
     */
    public void setMediaEncryptionTypeList(List<MediaEncryptionType> mediaEncryptionTypeList) {
        // Keeps the caller's list reference. Later changes the caller makes to that list show up
        // here and in getMediaEncryptionTypeListAsArray. null is accepted, and the array form is
        // then null too.
        mMediaEncryptionTypeList = mediaEncryptionTypeList;
    }
    
    /**
     * Getter for the status of the use of SRTCP.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return {@code true} if the SRTP protocol will enable RTCP, {@code false} otherwise.
     */
    public boolean isSrtcpEnabled() {
        return mSRTCPEnabled;
    }
    
    /**
     * Setter for the use of SRTCP. This property is modifiable.
     * 
     * @param enabled When {@code true}, SRTP will have SRTCP enabled for the SRTP. When {@code false},
     * it will be disabled.
     */
    public void setSrtcpEnabled(boolean enabled) {
        // Stored independently of the encryption type list; setting it does not add SRTP to or
        // remove it from that list.
        mSRTCPEnabled = enabled;
    }

    /**
     * Getter for the status of the use of SIPS.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return {@code true} if the SIP transport will use SIPS, {@code false} otherwise.
     */
    public boolean isUseSIPSURIOverTLSEnabled() {
        return mUseSIPSURIOverTLSEnabled;
    }

    /**
     * Setter for the use of SIPS. This property is not modifiable after service initialization.
     * 
     * @param enabled When {@code true}, the transport will have SIPS enabled. When {@code false},
     * it will be disabled.
     */
    public void setUseSIPSURIOverTLSEnabled(boolean enabled) {
        // Assigns unconditionally; the no-change-after-initialization rule is left to the caller.
        mUseSIPSURIOverTLSEnabled = enabled;
    }
    
    /** 
     * Getter for the video enabled setting.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return whether video calling has been enabled.
     */
    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    /** 
     * Setter for the video enabled setting. This property is not modifiable after service 
     * initialization.
     * 
     * @param enabled If <code>true</code>, then video calling will be allowed. Otherwise, it
     * will be restricted to audio calling only.
     */
    public void setVideoEnabled(boolean enabled) {
        // Like the other post-initialization properties, the setter does not check the service
        // state.
        mVideoEnabled = enabled;
    }

    /**
     * Getter for the shared control setting.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the shared control setting.
     */
    public boolean isSharedControl() {
        return mSharedControl;
    }

    /**
     * Setter for the shared control setting. This property is not modifiable after service 
     * initialization.
     *  
     * @param enabled If true, then shared line control for a provisioned shared line will be 
     * enabled. Otherwise it will be disabled. When disabled, if a user is provisioned with a shared
     * line, it will be treated and utilized as a private line.
     */
    public void setSharedControl(boolean enabled) {
        // Stored on its own. Automatic line reservation does not read this flag when it is set.
        mSharedControl = enabled;
    }
    
    /**
     * Getter for the outbound subscription status enabled configuration setting.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return outbound subscription status enabled setting.
     */
    public OutboundSubscriptionConfiguration getOutboundSubscriptionConfig() {
        return mOutboundSubscriptionConfig;
    }
    
    /**
     * Setter for the outbound subscription status configuration. This property is not modifiable
     * after service initialization.
     * 
     * @param config Configuration for outbound subscription. 
     */
    public void setOutboundSubscriptionConfig(OutboundSubscriptionConfiguration config) {
        // Keeps the reference as given; null is accepted.
        mOutboundSubscriptionConfig = config;
    }
    
    /**
     * Getter for the signaling security configuration setting.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the signaling security policy. 
     */
    public SecurityPolicy getSignalingSecurity() {
        return mSignalingSecurity;
    }
    
    /**
     * Setter for the signaling security configuration setting. This property is modifiable.
     * 
     * @param securityPolicy New SecurityPolicy.
     */
    public void setSignalingSecurity(SecurityPolicy securityPolicy) {
        // Separate from the media security policy; changing one never changes the other.
        mSignalingSecurity = securityPolicy;
    }
    
    /**
     * Getter for the media security configuration setting.
     * 
     * @deprecated This configuration setting is deprecated and the media security should be
     * configured using the {@link #getMediaEncryptionTypeList() getMediaEncryptionTypeList} 
     * method instead.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the media security policy.
     */
    @Deprecated
    public SecurityPolicy getMediaSecurity() {
        // Not derived from mMediaEncryptionTypeList; the two are stored separately, and setting
        // either leaves the other as it was.
        return mMediaSecurity;
    }
    
    /**
     * Setter for the media security configuration setting.
     * 
     * @deprecated This configuration setting is deprecated and the media security should be
     * configured using the {@link #setMediaEncryptionTypeList(List) setMediaEncryptionTypeList}
     * method instead. This property is modifiable.
     * 
     * @param securityPolicy New SecurityPolicy.
     */
    @Deprecated
    public void setMediaSecurity(SecurityPolicy securityPolicy) {
        // Assigns only mMediaSecurity; the encryption type list is not updated to match.
        mMediaSecurity = securityPolicy;
    }
    
    /**
     * Getter for the media transport protocol selection for VoIP calling.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the media transport preference setting.
     */
    public MediaTransportPreference getVoIPCallingPreference() {
        return mVoIPCallingPreference;
    }
    
    /**
     * Setter for the media transport protocol selection for VoIP calling setting. This property is 
     * not modifiable after service initialization.
     * 
     * @param mediaTransportPreference New media transport preference.
     */
    public void setVoIPCallingPreference(MediaTransportPreference mediaTransportPreference) {
        // Stored as given. The client configuration's codec selection flag decides whether this
        // local preference or the remote offer wins.
        mVoIPCallingPreference = mediaTransportPreference;
    }

    /**
     * Checks if call transfer to voicemail has been enabled.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return <code>true</code> if call transfer to voicemail has been enabled; <code>false</code> 
     * otherwise.
     */
    public boolean isTransferToVoicemailEnabled() {
        return mTransferToVoicemailEnabled;
    }

    /**
     * Enable or disable transferring calls to voicemail. This property is not modifiable after 
     * service initialization.
     * 
     * @param enabled Whether transfer to voicemail is enabled or not.
     */
    public void setTransferToVoicemailEnabled(boolean enabled) {
        mTransferToVoicemailEnabled = enabled;
    }

    /**
     * Checks if barring of incoming calls has been enabled.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return <code>true</code> If barring of incoming calls has been enabled; <code>false</code> 
     * otherwise.
     */
    public boolean isIncomingVoipCallsBarred() {
        return mIncomingVoipCallsBarred;
    }

    /**
     * Enable or disable the barring of incoming calls. This property is not modifiable after 
     * service initialization.
     * 
     * @param enabled Whether incoming calls should be barred or not.
     */
    public void setIncomingVoipCallsBarred(boolean enabled) {
        // Only the flag is stored here; nothing in this class rejects calls.
        mIncomingVoipCallsBarred = enabled;
    }

    /**
     * Getter for the dial plan.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     *  
     * @return the dial plan.
     */
    public String getDialPlan() {
        return mDialPlan;
    }

    /**
     * Setter for the dial plan. This property is not modifiable after service initialization.
     * 
     * @param dialPlan New dial plan.
     */
    public void setDialPlan(String dialPlan) {
        // Dial plan text is stored verbatim without parsing.
        mDialPlan = dialPlan;
    }
    
    /**
     * Getter for the emergency numbers.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return Unordered set of emergency numbers. Set may be empty.
     */
    public Set<String> getEmergencyNumbers() {
        // Read-only view over the current set. If setEmergencyNumbers later replaces the field, an
        // earlier view keeps showing the old set.
        return Collections.unmodifiableSet(mEmergencyNumbers);
    }
    
    /**
     * Setter for the emergency numbers. This property is not modifiable after service 
     * initialization.
     * 
     * @param emergencyNumbers The list of emergency numbers. These should be used without any 
     * modifications.
     */
    public void setEmergencyNumbers(Set<String> emergencyNumbers) {
        // Copies into a new HashSet, so later changes to the caller's set do not leak in.
        // Duplicates collapse and any order is lost. A null argument throws NullPointerException
        // from the HashSet constructor.
        mEmergencyNumbers = new HashSet<String>(emergencyNumbers);
    }

    /**
     * Get the set of emergency numbers ordered by priority.
     * 
     * @return Ordered list of emergency numbers. List may be empty.
     */
    public List<String> getEmergencyNumbersOrdered() {
        // Read-only view in priority order. Like the unordered getter, an earlier view keeps the
        // old list after a replace.
        return Collections.unmodifiableList(mEmergencyNumbersOrdered);
    }

    /**
     * Setter for the ordered set of emergency numbers.
     * 
     * @param emergencyNumberOrder Ordered list representing the set of numbers to be called in case
     * of emergency in an emergency call scenario.
     */
    public void setEmergencyNumbersOrdered(List<String> emergencyNumberOrder) {
        // Copies into a new ArrayList, keeping order and duplicates. It is independent of the
        // unordered set; neither setter updates the other. null throws NullPointerException.
        mEmergencyNumbersOrdered = new ArrayList<String>(emergencyNumberOrder);
    }

    /*
     * Convert to object array from list of MediaEncryptionType. Returns null if the list is not
     * set. For use by native code.
     * 
     * @return Array of objects representing the list of Media Encryption Types
     */
    private Object[] getMediaEncryptionTypeListAsArray() {
        // null and empty stay distinct: an unset list yields null, while an empty list yields an
        // array of length 0.
        if (mMediaEncryptionTypeList != null) {
            // toArray returns a new array in list order, so writes to the array do not change the
            // list.
            return mMediaEncryptionTypeList.toArray();
        }            
        
        return null;
    }
    
    /**
     * Getter for the signaling address mode.
     * 
     * <p>Optional. If unspecified the default indicates IPv4 only.</p>
     * 
     * @return Intended signaling address mode of the user.
     */
    public SignalingAddressMode getSignalingAddressMode() {
        return mSignalingAddressMode;
    }

    /**
     * Setter for the signaling address mode. Setting this value to null
     * is equivalent to BOTH and IPv6 and IPv4 are considered.
     * 
     * @param signalingAddressMode Desired signaling address mode of the client.
     */    
    public void setSignalingAddressMode(SignalingAddressMode signalingAddressMode) {
        // null is stored as given.
        mSignalingAddressMode = signalingAddressMode;
    }

    /**
     * Getter for the media address mode .
     * 
     * <p>Optional. If unspecified the default indicates IPv4 only.</p>
     * 
     * @return Intended media address mode of the user.
     */
    public MediaAddressMode getMediaAddressMode() {
        return mMediaAddressMode;
    }

    /**
     * Setter for the media address mode. Setting this value to null
     * is equivalent to BOTH and IPv6 and IPv4 are considered.
     * 
     * @param mediaAddressMode Desired media address mode of the client.
     */    
    public void setMediaAddressMode(MediaAddressMode mediaAddressMode) {
        // null is stored as given, the same as for the signaling address mode.
        mMediaAddressMode = mediaAddressMode;
    }

    /**
     * Getter for MAC address in SIP REGISTER settings.
     * 
     * <p>Specifies whether to include private MAC info in the body of a SIP Registration.</p>
     * 
     * @return MAC address in SIP register setting.
     */
    public boolean isMacAddressInfoInSIPRegistrationEnabled() {
        return mEnableMacAddressInfoInSIPRegistration;
    }

    /**
     * Enable MAC address in SIP REGISTER settings.
     * 
     * @param enableMacAddressInfoInSIPRegistration When <code>true</code>, the client will send 
     * MAC address info in the body of outbound SIP Registrations.
     */
    public void setMacAddressInfoInSIPRegistrationEnabled(boolean enableMacAddressInfoInSIPRegistration) {
        // Only the flag is kept here.
        mEnableMacAddressInfoInSIPRegistration = enableMacAddressInfoInSIPRegistration;
    }

    /**
     * Getter for call denial policy.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the configured call denial policy.
     */
    public CallDenialPolicy getCallDenialPolicy() {
        return mCallDenialPolicy;
    }

    /**
     * Setter for call denial policy. This property is not modifiable after service initialization.
     * 
     * @param callDenialPolicy New call denial policy
     */
    public void setCallDenialPolicy(CallDenialPolicy callDenialPolicy) {
        mCallDenialPolicy = callDenialPolicy;
    }

    /**
     * Getter for the maximum number of simultaneous registrations.
     *  
     * <p>This property is not modifiable after service initialization.</p>
     *  
     * @return the maximum number of simultaneous registrations.
     */
    public int getMaxSimultaneousRegistrations() {
        return mMaxSimultaneousRegistrations;
    }

    /**
     * Set the maximum number of simultaneous registrations.  This property is not modifiable after
     * service initialization.
     *  
     * @param maxRegistrations Maximum number of simultaneous registrations allowed.
     */
    public void setMaxSimultaneousRegistrations(int maxRegistrations) {
        // Stored with no range check; zero or negative counts are kept as given.
        mMaxSimultaneousRegistrations = maxRegistrations;
    }
    
    /**
     * Sets this user as eligible to be a controlled endpoint for remote call control in a simple
     * call scenario.
     * 
     * @param enable {@code true} to set controlled endpoint enabled.
     *               {@code false} to set controlled endpoint disabled.
     */
    public void setControlledEndpointEnabled(boolean enable) {
        // Independent of the controlling-endpoint limit; enabling this does not change that count.
        mEnableAsControlledEndpoint = enable;
    }
    
    /**
     * Check if this client has been set as a controlled endpoint for remote call control in a 
     * simple call scenario.
     * 
     * @return {@code true} if it is set as controlled endpoint.
     *         {@code false} if is not set as controlled endpoint.
     */
    public boolean isControlledEndpointEnabled() {
        return mEnableAsControlledEndpoint;
    }
    
    /**
     * Set the number of controlling endpoints for remote call control in a simple call scenario.
     * 
     * <p>Note: The maximum number of controlling endpoints the controlled user can have at any
     * given time. The value must be a positive integer. If the setting would cause a
     * controlling user overflow, the action will fail with the FAILED state or exception, and 
     * there will be no state transition. If the number is reduced below the current number of 
     * controlling users, no user is evicted.</p>
     * 
     * <p>Default value is 1.</p>
     * 
     * @param numberOfControllingUsers An integer representing the number of users able to remotely
     * control the end device.
     */
    public void setMaxNumberOfControllingEndpoints(int numberOfControllingUsers) {
        // The parameter doc requires a positive value, but this setter stores any int, 0 and
        // negatives included. The default of 1 exists only if the native initializer supplies it;
        // the Java default is 0.
        mMaxNumberOfControllingEndpoints = numberOfControllingUsers;
    }
    
    /**
     * Get the number of controlling endpoints for remote call control in a simple call scenario.
     * 
     * @return the number of simultaneous controlling endpoints allowed.
     */
    public int getMaxNumberOfControllingEndpoints() {
        return mMaxNumberOfControllingEndpoints;
    }
    
    /**
     * Enable or disable a post-call capability specific to simple call enabled
     * environments where the client automatically reserves the line of the previous inbound call
     * and originates a new callback call related to that initial call, the moment the initial call
     * is terminated. This functionality will apply to existing or new inbound calls. This
     * capability will only apply to a real call which is answered or auto answered by the
     * specified controlled endpoint. This capability can be enabled only for non-shared lines.
     * 
     * <p>This affects all new calls that occur after the capability are is set. The default value
     * will be false.</p>
     * 
     * @param automaticLineReservationEnabled When {@code true}, the client will automatically
     * reserve a matching existing active or held call on initial call termination.
     */
    public void setAutomaticLineReservationEnabled(boolean automaticLineReservationEnabled) {
        // The doc limits this to non-shared lines, but the setter does not consult mSharedControl
        // or any line type; it always stores the flag.
        mAutomaticLineReservationEnabled = automaticLineReservationEnabled;
    }
    
    /**
     * Check if a post-call capability is enabled where the client is allowed to
     * automatically reserve the line of the previous inbound call and originate a new
     * callback call related to that initial call, the moment initial call is terminated.
     * 
     * @return {@code true} if such a capability is enabled.
     */
    public boolean isAutomaticLineReservationEnabled() {
        return mAutomaticLineReservationEnabled;
    }
    
    /**
     * Sets whether to enable/disable the collection of RTCP traceroute information on an active 
     * call.
     * 
     * @param enabled When {@code true}, the client will send outgoing RTCP traceroute packets.
     */
    public void setRTCP5TracerouteCollectionEnabled(boolean enabled) {
        // Stored only.
        mRTCP5TracerouteCollectionEnabled = enabled;
    }

    /**
     * Checks whether to enable/disable the collection of RTCP traceroute information on an active 
     * call.
     * 
     * @return {@code true} if enabled.
     */
    public boolean isRTCP5TracerouteCollectionEnabled() {
        return mRTCP5TracerouteCollectionEnabled;
    }

    /**
     * Sets whether to enable/disable SRTP re-keying on call retrieve.
     * 
     * @param srtpRekeyingOnUnholdEnabled When {@code true}, the client will send re-INVITE with the
     * up-dated key when a user explicitly initiates a hold or retrieve operation on an existing call.
     */
    public void setSRTPRekeyingOnUnholdEnabled(boolean srtpRekeyingOnUnholdEnabled) {
        // Stored as given. It is independent of mSRTCPEnabled and of the encryption type list.
        mSRTPRekeyingOnUnholdEnabled = srtpRekeyingOnUnholdEnabled;
    }

    /**
     * Checks whether to enable/disable SRTP re-keying on call retrieve.
     * 
     * @return {@code true} if enabled.
     */
    public boolean isSRTPRekeyingOnUnholdEnabled() {
        return mSRTPRekeyingOnUnholdEnabled;
}

    /**
     * Sets whether to enable/disable User-to-user information extension for SIP.
     * 
     * @param enabled When {@code true}, the client will encode the user-to-user header in the INVITE
     * request.
     */
    public void setUserToUserInformationEnabled(boolean enabled) {
        // Only the flag is stored; no header content is held in this class.
        mUserToUserInformationEnabled = enabled;
    }

    /**
     * Checks whether to enable/disable User-to-user information extension for SIP.
     * 
     * @return {@code true} if enabled.
     */
    public boolean isUserToUserInformationEnabled() {
        return mUserToUserInformationEnabled;
    }

    /**
     * Initializes all fields of this instance of this class with the default configuration settings
     * used by the underlying native protocol stack.
     */
    private native void initializeWithNativeConfiguration();
    
    // FIELDS
    /* whether the connection is enabled. */
    private boolean mEnabled;
    
    /* the SIP client configuration */
    private SIPClientConfiguration mSIPClientConfiguration;

    /* the SIP agent configuration */
    private SIPAgentConfiguration mSIPAgentConfiguration;
 
    /* the connection policy */
    private ConnectionPolicy mConnectionPolicy;
    
    /* user id */
    private String mUserId;

    /* SIP domain */
    private String mDomain;
    
    /* credential provider */
    private CredentialProvider mCredentialProvider;

    /* display name */
    private String mDisplayName;
    
    /* 2 character language code describing the preferred representation */
    private String mLanguage;

    // MobilityMode
    private MobilityMode mMobilityMode;
    
    // Alternate Network Configuration
    private String mAlternateNetwork;
    
    // Alternate AOR
    private String mAlternateAddressOfRecord;
    
    /* list of crypto suites in order of preference used for encrypted media */
    private List<MediaEncryptionType> mMediaEncryptionTypeList;
    
    /* whether the RTCP over SRTP setting is on */
    private boolean mSRTCPEnabled;

    /* whether the SIP/UDP-or-TCP-or-TLS over SIPS setting is on */
    private boolean mUseSIPSURIOverTLSEnabled;

    /* whether video is enabled */
    private boolean mVideoEnabled;

    /* whether shared control for a shared line is enabled */
    private boolean mSharedControl;
    
    /* outbound subscription configuration */
    private OutboundSubscriptionConfiguration mOutboundSubscriptionConfig;
    
    /* signaling security configuration */
    private SecurityPolicy mSignalingSecurity;
    
    /* media security configuration */
    private SecurityPolicy mMediaSecurity;
    
    /* media transport protocol selection for VoIP calling */
    private MediaTransportPreference mVoIPCallingPreference;

    // whether call transfer to voicemail is enabled
    private boolean mTransferToVoicemailEnabled;

    // whether incoming calls should be barred or not
    private boolean mIncomingVoipCallsBarred;

    // dial plan to use
    private String mDialPlan;

    // emergency numbers
    private Set<String> mEmergencyNumbers;
    
    // ordered emergency numbers for emergency calls
    private List<String> mEmergencyNumbersOrdered;
    
    // signaling address mode of the user.
    private SignalingAddressMode mSignalingAddressMode;
    
    // media address mode of the user
    private MediaAddressMode mMediaAddressMode;

    // Enable MAC address info in SIP REGISTER
    private boolean mEnableMacAddressInfoInSIPRegistration;

    /**
     * Call denial policy.
     */
    private CallDenialPolicy mCallDenialPolicy;
    
    /**
     * Maximum simultaneous registrations.
     */
    private int mMaxSimultaneousRegistrations;
    
    // sets this client as a controlled endpoint
    private boolean mEnableAsControlledEndpoint;
    
    // Maximum number of simultaneous controlling clients
    private int mMaxNumberOfControllingEndpoints;
    
    /**
     * Whether the line of a terminated inbound call is reserved automatically. Java default false
     * until the native initializer or setAutomaticLineReservationEnabled sets it.
     */
    private boolean mAutomaticLineReservationEnabled;
    
    /**
     * Backs setRTCP5TracerouteCollectionEnabled; false until set.
     */
    private boolean mRTCP5TracerouteCollectionEnabled;
    
    /**
     * Whether SRTP is re-keyed on hold or retrieve; false until set by the native initializer or
     * the setter.
     */
    private boolean mSRTPRekeyingOnUnholdEnabled;
    
    /**
     * Backs the user-to-user information accessors; false until set.
     */
    private boolean mUserToUserInformationEnabled;
}
