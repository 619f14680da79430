package com.ralvivel.secretbasetrainer.client.audio;

import com.ralvivel.secretbasetrainer.network.RequestMusicListPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;

import java.util.List;

/**
 * The server's music file names, as last sent in a MusicListPacket (empty until then).
 */
public final class ClientMusicListCache {

    private static volatile List<String> fileNames = List.of();
    private static volatile boolean received;

    private ClientMusicListCache() {
    }

    /** Asks the server for its list; the answer arrives through updateFromServer. */
    public static void requestFromServer() {
        NetworkHelper.sendToServer(new RequestMusicListPacket());
    }

    public static void updateFromServer(List<String> serverFileNames) {
        fileNames = serverFileNames == null ? List.of() : List.copyOf(serverFileNames);
        received = true;
    }

    public static List<String> getFileNames() {
        return fileNames;
    }

    public static boolean hasReceived() {
        return received;
    }
}
