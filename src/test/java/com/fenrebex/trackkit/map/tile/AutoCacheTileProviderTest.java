package com.fenrebex.trackkit.map.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenrebex.stubs.TileServer;
import com.google.android.gms.maps.model.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cache rules beside MainActivityTest's tile job: a cached tile is not fetched again, a new
 * provider knows the saved index, and nothing is fetched beyond the zoom range.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCacheTileProviderTest {

    private TileServer server;

    @Before
    public void startServer() throws Exception {
        server = TileServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void fetchesOnceThenServesFromCache() throws Exception {
        OpenStreetTileProvider provider = new OpenStreetTileProvider();
        Tile first = provider.getTile(4, 5, 6);
        assertNotNull(first);
        assertArrayEquals(first.data, provider.getTile(4, 5, 6).data);
        assertEquals(1, server.getRequestCount());

        // once the index is saved (as the activity does), a new provider knows the cached tile
        provider.saveCacheInfo(true);
        assertArrayEquals(first.data, new OpenStreetTileProvider().getTile(4, 5, 6).data);
        // beyond the provider's zoom range nothing is fetched
        assertNull(provider.getTile(0, 0, 20));
        assertEquals(1, server.getRequestCount());
    }
}
