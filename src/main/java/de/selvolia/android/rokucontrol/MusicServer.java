/*
 * A parcelable value for a music server: its name, ServerType and ServerCapabilities. The public
 * constructors replace a null name with "---" and a null type with unknown. writeToParcel and the
 * private Parcel constructor must stay in step. Both use the same order: name, type name,
 * query-support name, then one three-element boolean array holding containers, partialResults and
 * playlists. useForScrobbling approves four server types, and emulateServer turns an instance into
 * a fully capable upnp server.
 */
package de.selvolia.android.rokucontrol;

import android.os.Parcel;
import android.os.Parcelable;

import de.selvolia.android.rokucontrol.MusicModuleLink.ServerCapabilities;
import de.selvolia.android.rokucontrol.MusicModuleLink.ServerCapabilities.QuerySupport;
import de.selvolia.android.rokucontrol.MusicModuleLink.ServerType;

public class MusicServer implements Parcelable {
    private String name;
    private ServerCapabilities capabilities;
    private ServerType type;
    
    public MusicServer() {
        name = "---";
        capabilities = new ServerCapabilities();
        type = ServerType.unknown;
    }

    public MusicServer(String name, ServerType type) {
        this.name = name!=null ? name : "---";
        this.type = type!=null ? type : ServerType.unknown;
        capabilities = new ServerCapabilities();
    }

    public ServerCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * writeToParcel reads capabilities.querySupport, so capabilities must not be null when the
     * object is parcelled.
     */
    public void setCapabilities(ServerCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public String getName() {
        return name;
    }
    
    public ServerType getType() {
        return type;
    }
    
    /**
     * Only daap, rsp, upnp and slim return true; unknown and every other type return false.
     */
    public boolean useForScrobbling() {
        return ServerType.daap == type 
                || ServerType.rsp == type 
                || ServerType.upnp == type 
                || ServerType.slim == type;
    }

    public static final Parcelable.Creator<MusicServer> CREATOR
    = new Parcelable.Creator<MusicServer>() {
        public MusicServer createFromParcel(Parcel in) {
            return new MusicServer(in);
        }

        public MusicServer[] newArray(int size) {
            return new MusicServer[size];
        }
    };
    
    private MusicServer(Parcel in) {
        name = in.readString();
        // valueOf throws IllegalArgumentException for a string that is not a constant name. The
        // round trip works because enum toString yields the constant name by default.
        type = ServerType.valueOf(in.readString());
        capabilities = new ServerCapabilities();
        capabilities.querySupport = QuerySupport.valueOf(in.readString());
        // The array length must match the three booleans written by writeToParcel, in the same
        // order.
        boolean[] cb = new boolean[3];
        in.readBooleanArray(cb);
        capabilities.containers = cb[0];
        capabilities.partialResults = cb[1];
        capabilities.playlists = cb[2];
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // type is never null here, because every constructor substitutes unknown or reads a valid
        // constant.
        dest.writeString(type.toString());
        dest.writeString(capabilities.querySupport.toString());
        dest.writeBooleanArray(new boolean[] {
                capabilities.containers, capabilities.partialResults, capabilities.playlists });
    }

    // Turns this into a fake server with all capabilities
    void emulateServer() {
        name = "emulator";
        capabilities.partialResults = true;
        capabilities.playlists = true;
        capabilities.containers = true;
        capabilities.querySupport = QuerySupport.Basic;
        // Because the type becomes upnp, useForScrobbling returns true for an emulated server.
        type = ServerType.upnp;
    }

}
