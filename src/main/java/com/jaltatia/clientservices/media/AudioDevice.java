/*
 * Describes an audio device by type, id and display name; two devices are equal when type and id
 * match, whatever their names. The deprecated shared instances and constructor give devices the
 * same fixed id, so any two of one type compare equal.
 */
package com.jaltatia.clientservices.media;

public class AudioDevice {
    // Devices
    public enum Type {
        WIRED_HEADSET,
        HANDSET,
        SPEAKER,
        BLUETOOTH_HEADSET,
        WIRED_SPEAKER,
        RJ9_HEADSET,
        WIRELESS_HANDSET,
        USB_HEADSET
    }

    // BELOW CONSTANTS ARE KEPT FOR APIs COMPABILITY AND NOT RECOMMENDED TO BE USED.
    @Deprecated
    public static AudioDevice wiredHeadset = new AudioDevice(AudioDevice.Type.WIRED_HEADSET);

    @Deprecated
    public static AudioDevice handset = new AudioDevice(AudioDevice.Type.HANDSET);

    @Deprecated
    public static AudioDevice speaker = new  AudioDevice(AudioDevice.Type.SPEAKER);

    @Deprecated
    public static AudioDevice bluetoothHeadset = new AudioDevice(AudioDevice.Type.BLUETOOTH_HEADSET);

    @Deprecated
    public static AudioDevice wiredSpeaker = new AudioDevice(AudioDevice.Type.WIRED_SPEAKER);

    /**
     * Id must not be null, since equals and hashCode call methods on it.
     */
    AudioDevice(Type type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    @Deprecated
    public AudioDevice(Type type){
        this.type = type;
        this.id = "";
        // The name falls back to the enum constant name, for example HANDSET, which toString then
        // returns.
        this.name = this.type.toString();
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AudioDevice)) {
            return false;
        }
        AudioDevice devObj = (AudioDevice) obj;
        return this.type == devObj.type && this.id.equals(devObj.id);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal devices share a hash; names
        // never affect either.
        int hash = 7;
        hash = 37 * hash + this.id.hashCode();
        hash = 37 * hash + this.type.hashCode();
        return hash;
    }

    private  Type type;
    private String id;
    private String name;
}
