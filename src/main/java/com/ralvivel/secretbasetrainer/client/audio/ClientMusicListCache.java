/*
 * Keeps the server's last music file list as an immutable copy and replaces it whole on every
 * update. The field is volatile so other threads see each new list.
 */
package com.ralvivel.secretbasetrainer.client.audio;

import java.util.List;

/**
 * The server's music file names, as last sent in a MusicListPacket (empty until then).
 */
public final class ClientMusicListCache {

    private static volatile List<String> fileNames = List.of();

    private ClientMusicListCache() {
    }

    public static void updateFromServer(List<String> serverFileNames) {
        fileNames = serverFileNames == null ? List.of() : List.copyOf(serverFileNames);
    }
}
