// Stand-in for JourneyMap's client: whether it is mapping (set by the host) and its render controller.
package journeymap.client;

import journeymap.client.cartography.ChunkRenderController;

public class JourneymapClient {
    private static final JourneymapClient INSTANCE = new JourneymapClient();

    private final ChunkRenderController chunkRenderController = new ChunkRenderController();
    private volatile boolean mapping;

    public static JourneymapClient getInstance() {
        return INSTANCE;
    }

    public boolean isMapping() {
        return mapping;
    }

    public void setMapping(boolean mapping) {
        this.mapping = mapping;
    }

    public ChunkRenderController getChunkRenderController() {
        return chunkRenderController;
    }
}
