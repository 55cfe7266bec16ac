package com.jaltatia.clientservices.media;

import java.util.Objects;

/**
 * This class lets users configure DSCP (Precedence Differentiated Services Code Point) used for
 * media stream out in compliance with RFC2474, RFC 791 and RFC 1349.
 * <p>
 * DSCP is pure decimal value disregarding precedence and delay bits.
 * The valid range for DSCP is 0 - 63.
 */
public class DSCPPrecedenceConfiguration
{
    /**
     * Indicates the type of call for which the DSCP (Differentiated Services Code Point) values
     * must be set.
     */
    public enum DSCPPrecedenceType
    {
        /**
         * The audio in the phone call can use the DSCP values in the
         * {@link DSCPPrecedenceConfiguration} instance. */
        AUDIO,

        /**
         * The video in the video call can use the DSCP values in the
         * {@link DSCPPrecedenceConfiguration} instance. */
        VIDEO;
    }

    /**
     * Each field holds the DSCP value for one precedence level, from Routine up to Flash Override.
     * Neither constructor checks the 0 to 63 range.
     */
    private int mDSCPRoutine;
    private int mDSCPPriority;
    private int mDSCPImmediate;
    private int mDSCPFlash;
    private int mDSCPFlashOverride;

    /**
     * Factory Methods for creating default Precedence Configurations for the specific call types.
     *
     * @param callType Call type for which default Precedence configuration needs to be created.
     *
     * @return {@code DSCPPrecedenceConfiguration} object, or null if no positive default DSCP value exists.
     */
    public static DSCPPrecedenceConfiguration createDefaultConfig(DSCPPrecedenceType callType)
    {
        // Asks the native layer for the single default DSCP value of this call type.
        int dscpValue = DSCPPrecedenceConfiguration.getDefaultDSCPNative(callType);

        // Zero or a negative result means no default. Callers then get null rather than a
        // configuration with every level set to 0.
        if(dscpValue > 0)
        {
            // The one value fills all five precedence levels. For example, 46 gives 46 for Routine
            // through Flash Override.
            return new DSCPPrecedenceConfiguration(dscpValue);
        }

        return null;
    }

    /**
     * Constructor for setting the exact values for DSCP class selectors for different precedence
     * levels. This constructor assumes that the caller has verified the correctness of the values.
     *
     * @param dscpRoutine
     *              DSCP value for Routine precedence.
     * @param dscpPriority
     *              DSCP value for Priority precedence.
     * @param dscpImmediate
     *              DSCP value for Immediate precedence.
     * @param dscpFlash
     *              DSCP value for Flash precedence.
     * @param dscpFlashOverride
     *              DSCP value for Flash Override precedence.
     */
    public DSCPPrecedenceConfiguration(int dscpRoutine, int dscpPriority,
            int dscpImmediate, int dscpFlash, int dscpFlashOverride)
    {
        // Values are stored exactly as given. Keeping them within 0 to 63 is left to the caller.
        this.mDSCPRoutine = dscpRoutine;
        this.mDSCPPriority = dscpPriority;
        this.mDSCPImmediate = dscpImmediate;
        this.mDSCPFlash = dscpFlash;
        this.mDSCPFlashOverride = dscpFlashOverride;
    }

    /**
     * Constructor for creating default precedence configurations for the specific call types.
     * Sets all the precedence class selectors to the given DSCP value.
     *
     * @param dscp
     *              Default DSCP value for the call type.
     */
    DSCPPrecedenceConfiguration(int dscp)
    {
        // Package-private. It is reached from createDefaultConfig, where dscp is already known to
        // be positive.
        this.mDSCPRoutine = dscp;
        this.mDSCPPriority = dscp;
        this.mDSCPImmediate = dscp;
        this.mDSCPFlash = dscp;
        this.mDSCPFlashOverride = dscp;
    }

    /**
     * {@code getDSCPRoutine} returns the DSCP equivalent for routine precedence.
     *
     * @return  DSCP equivalent for routine precedence.
     */
    public int getDSCPRoutine() {
        return mDSCPRoutine;
    }

    /**
     * {@code getDSCPPriority} returns the DSCP equivalent for priority precedence.
     *
     * @return  DSCP equivalent for priority precedence.
     */
    public int getDSCPPriority() {
        return mDSCPPriority;
    }

    /**
     * {@code getDSCPImmediate} returns the DSCP equivalent for immediate precedence.
     *
     * @return  DSCP equivalent for immediate precedence.
     */
    public int getDSCPImmediate() {
        return mDSCPImmediate;
    }

    /**
     * {@code getDSCPFlash} returns the DSCP equivalent for flash precedence.
     *
     * @return  DSCP equivalent for flash precedence.
     */
    public int getDSCPFlash() {
        return mDSCPFlash;
    }

    /**
     * {@code getDSCPFlashOverride} returns the DSCP equivalent for flash override precedence.
     *
     * @return  DSCP equivalent for flash override precedence.
     */
    public int getDSCPFlashOverride() {
        return mDSCPFlashOverride;
    }

    /**
     * Value equality over all five levels. Two configurations built separately with the same
     * numbers compare equal.
     */
    @Override
    public boolean equals(Object in)
    {
        if(in == null)
        {
            return false;
        }

        if(this == in)
        {
            return true;
        }

        // Subclass instances also pass this check, since the class is not final.
        if(!(in instanceof DSCPPrecedenceConfiguration))
        {
            return false;
        }

        // The cast cannot fail once the instanceof check above has passed.
        DSCPPrecedenceConfiguration objPrecedence = (DSCPPrecedenceConfiguration)in;

        /* Return true only if the individual precedence levels are equal. */
        return (
                    this.mDSCPRoutine == objPrecedence.mDSCPRoutine &&
                    this.mDSCPPriority == objPrecedence.mDSCPPriority &&
                    this.mDSCPImmediate == objPrecedence.mDSCPImmediate &&
                    this.mDSCPFlash == objPrecedence.mDSCPFlash &&
                    this.mDSCPFlashOverride == objPrecedence.mDSCPFlashOverride);
    }

    /**
     * Uses the same five levels as equals, so equal configurations hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(mDSCPRoutine, mDSCPPriority, mDSCPImmediate, mDSCPFlash, mDSCPFlashOverride);
    }

    /**
     * This method gives the DSCP value for the default precedence for the specific calltype.
     *
     * @param callType Type of call for which the default precedence DSCP value is needed.
     * (Audio or Video)
     *
     * @return Default DSCP value for the call type.
     */
    private static native int getDefaultDSCPNative(DSCPPrecedenceType callType);
}
