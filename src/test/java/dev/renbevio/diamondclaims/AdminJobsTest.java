/*
 * Drives the admin commands through console lines and checks the printed replies: version and
 * usage text, the server bank, reloading config, messages and claims, loading past broken
 * claims.yml entries, the claim tools that act on the admin's own chunk, square server claims,
 * BlueMap markers and tab completion. Each test starts in a fresh plug-in folder from
 * PluginTestBase. run returns only what was printed since the previous run, so each assertion sees
 * the output of its own batch of lines. Chunk numbers in the expected text come from block
 * coordinates shifted right four bits, as in ClaimKey.from.
 */
package dev.renbevio.diamondclaims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renbevio.diamondclaims.claims.ClaimKey;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class AdminJobsTest extends PluginTestBase {
    @Test
    void versionAnswersPlayersAndTheConsole() {
        // Player replies print as "[name] ..." and console replies as "[console] ..."; version
        // also reports the platform and whether BlueMap is present.
        String out = run("join Alice", "Alice /dclaim version", "console /dclaim version");
        assertTrue(out.contains("[Alice] [DiamondClaims] DiamondClaims 1.0.0"), out);
        assertTrue(out.contains("[console] [DiamondClaims] Platform: Paper 1.21.11"), out);
        assertTrue(out.contains("[console] [DiamondClaims] BlueMap: not installed"), out);
        // /dclaim list needs a player, so the console is refused; an unknown word and a bare
        // /dclaim both answer with help text.
        out = run("console /dclaim list", "Alice /dclaim nonsense", "Alice /dclaim");
        assertTrue(out.contains("[console] [DiamondClaims] Only players can use this command."), out);
        assertTrue(out.contains("Unknown subcommand."), out);
        assertTrue(out.contains("Usage: /dclaim <claim"), out);
    }

    @Test
    void serverBankShowsToAllAndChangesForAdmins() {
        // The balance moves 0, then +10 to 10; removing 11 is refused; removing 4 leaves 6; set 0
        // is rejected as not positive; set 2 leaves 2. Alice may look but not add.
        String out = run("join Alice", "Alice /serverbank", "Alice /serverbank add 5", "console /serverbank add 10", "console /serverbank remove 11",
                "console /serverbank remove 4", "console /serverbank set 0", "console /serverbank set 2", "console /serverbank add", "console /serverbank take 1", "Alice /serverbank balance");
        assertTrue(out.contains("[Alice] [DiamondClaims] Server bank: 0 diamond(s)."), out);
        assertTrue(out.contains("[Alice] [DiamondClaims] You do not have permission to do that."), out);
        assertTrue(out.contains("Added 10. Bank balance: 10."), out);
        assertTrue(out.contains("The bank holds only 10."), out);
        assertTrue(out.contains("Removed 4. Bank balance: 6."), out);
        assertTrue(out.contains("The amount must be a positive whole number."), out);
        assertTrue(out.contains("Bank balance set to 2."), out);
        // Both the add with no amount and the unknown take print the usage, so splitting on it
        // gives three parts.
        assertEquals(2, out.split("Usage: /serverbank").length - 1, out);
        // Manual adjustments total 2 because the add, remove and set lines together moved the
        // balance from 0 to 2, with nothing from claims or upkeep.
        assertTrue(out.contains("[Alice] [DiamondClaims] Server bank: 2 diamond(s). From claims: 0, from upkeep: 0, refunded: 0, manual adjustments: 2."), out);
    }

    @Test
    void reloadReadsConfigMessagesAndDataAgain() throws Exception {
        // Five diamonds are enough only at the lower price written to config.yml below.
        run("join Alice", "give Alice 5");
        write("config.yml", "claim:\n  cost-diamonds: 5\n");
        write("messages.yml", "prefix: '&6<DC> '\nclaim-success-diamonds: '&aYours for %cost%!'\nlist-world: '%world%: %claims%'\n");
        write("claims.yml", "claims:\n" + claim("world;3;3", "Alice", System.currentTimeMillis() + DAY));
        // Alice is refused the reload. The console's reload reads all three files, so the chunk 3,
        // 3 claim exists and the new prefix and texts are in use before Alice claims 0, 0 for 5.
        String out = run("Alice /dclaimadmin reload", "console /dclaimadmin reload", "Alice /dclaim claim", "Alice /dclaim list");
        assertTrue(out.contains("[Alice] [DiamondClaims] You do not have permission to do that."), out);
        assertTrue(out.contains("[console] <DC> reloaded"), out);
        assertTrue(out.contains("[Alice] <DC> Yours for 5!"), out);
        // The list-world text puts both of Alice's chunks after the one world name, 0,0 before
        // 3,3.
        assertTrue(out.contains("world: 0,0; 3,3"), out);
    }

    @Test
    void loadSkipsBrokenEntriesOneAtATime() throws Exception {
        // Block -1, 17 lies in chunk -1, 1 (-1 >> 4 = -1, 17 >> 4 = 1). stop disables the plug-in,
        // which leaves the claim in claims.yml.
        run("join Alice", "join Bob", "move Alice -1 64 17", "give Alice 8", "Alice /dclaim claim");
        stop();
        String claims = Files.readString(data("claims.yml"));
        assertTrue(claims.contains("world;-1;1:"), claims);
        // Three bad claims are placed ahead of the good one: a key with no ';', which
        // fromStorageKey rejects; a key whose z is not a number; and an entry with only a type.
        // The trusts add a trusted name that is not a UUID, and an owner that is not one either.
        claims = claims.replace("claims:\n", "claims:\n  broken:\n    type: PLAYER\n  world;2;x:\n    owner-id: " + id("Alice") + "\n  world;4;4:\n    type: PLAYER\n")
                + "trusts:\n  " + id("Alice") + ":\n    " + id("Bob") + ": Bob\n    not-a-uuid: Eve\n  nobody:\n    " + id("Bob") + ": Bob\n";
        Files.writeString(data("claims.yml"), claims);
        start();
        String out = run("join Alice", "Alice /dclaim list", "Alice /dclaim trustlist");
        // Each bad entry gets its own warning and loading goes on, so the valid claim and Alice's
        // trust of Bob survive.
        assertTrue(out.contains("[WARNING] [DiamondClaims] Skipping invalid claim entry: broken"), out);
        assertTrue(out.contains("Skipping invalid claim entry: world;2;x"), out);
        assertTrue(out.contains("Skipping invalid claim entry: world;4;4"), out);
        assertTrue(out.contains("Skipping invalid trusted entry for owner " + id("Alice") + ": not-a-uuid"), out);
        assertTrue(out.contains("Skipping invalid trust entry for owner: nobody"), out);
        // The line ends right after -1,1, so that chunk is Alice's only claim.
        assertTrue(out.contains("[Alice] [DiamondClaims] world: -1,1\n"), out);
        assertTrue(out.contains("Trusted: Bob\n"), out);
    }

    @Test
    void adminClaimToolsActOnTheChunkTheAdminStandsIn() {
        // Alice joins and leaves so that she is known while offline; Op joins with admin rights.
        run("join Alice", "quit Alice", "join Op op");
        // Op stands in chunk 0, 0. The lower-case name still finds Alice and the reply uses her
        // stored name; the second claimfor finds the chunk taken.
        String out = run("Op /dclaimadmin info", "Op /dclaimadmin claimfor Nobody", "Op /dclaimadmin claimfor alice", "Op /dclaimadmin claimfor Alice", "Op /dclaimadmin info");
        assertTrue(out.contains("This chunk is not claimed."), out);
        assertTrue(out.contains("That player has never been on this server."), out);
        assertTrue(out.contains("Claimed world chunk 0, 0 for Alice."), out);
        assertTrue(out.contains("This chunk is already claimed by Alice."), out);
        assertTrue(out.contains("Owner: Alice (" + id("Alice") + "), type: PLAYER, world chunk 0, 0"), out);
        // A claim made by an admin records a price of 0.
        assertTrue(out.contains("price: 0"), out);
        // setowner hands chunk 0, 0 to Bob, and claimfor at block 20 (chunk 1, 0) gives him a
        // second, so deleteplayerclaims removes two.
        out = run("join Bob", "quit Bob", "Op /dclaimadmin setowner Bob", "move Op 20 64 0", "Op /dclaimadmin claimfor Bob", "Op /dclaimadmin deleteplayerclaims Bob");
        assertTrue(out.contains("Owner changed from Alice to Bob."), out);
        assertTrue(out.contains("Deleted 2 claim(s) of Bob."), out);
        // Op is still in chunk 1, 0. The second unclaim finds nothing there, and the console is
        // refused because it has no chunk of its own.
        out = run("Op /dclaimadmin claimfor Alice", "Op /dclaimadmin unclaim", "Op /dclaimadmin unclaim", "console /dclaimadmin unclaim");
        assertTrue(out.contains("Removed the claim of Alice at world chunk 1, 0."), out);
        assertTrue(out.contains("This chunk is not claimed."), out);
        assertTrue(out.contains("[console] [DiamondClaims] Only players can use this command."), out);
        assertTrue(plugin.claims().allClaims().isEmpty());
    }

    @Test
    void serverClaimsFillSquaresAndSkipTakenChunks() {
        // Alice's player claim is in chunk 1, 0, inside the square Op will fill around chunk 0, 0.
        run("join Alice", "join Op op", "give Alice 8", "move Alice 20 64 0", "Alice /dclaim claim");
        String out = run("Op /dclaimadmin serverclaim", "Op /dclaimadmin serverclaim", "Op /dclaimadmin serverclaimradius 1", "Op /dclaimadmin serverclaimradius -1",
                "Op /dclaimadmin serverclaims");
        assertTrue(out.contains("Server claim at world chunk 0, 0: 1 claimed, 0 skipped."), out);
        assertTrue(out.contains("Server claim at world chunk 0, 0: 0 claimed, 1 skipped."), out);
        // Radius 1 is the 3 by 3 square from -1 to 1 on both axes, 9 chunks. Chunk 0, 0 is already
        // a server claim and 1, 0 is Alice's, so 7 are claimed and 2 skipped.
        assertTrue(out.contains("Server claims in radius 1: 7 claimed, 2 skipped."), out);
        assertTrue(out.contains("The radius must be a whole number of 0 or more."), out);
        assertTrue(out.contains("--- Server claims (8) ---"), out);
        // Sorted by x, then z; 1,0 is missing because it stays Alice's.
        assertTrue(out.contains("world: -1,-1; -1,0; -1,1; 0,-1; 0,0; 0,1; 1,-1; 1,1"), out);
        out = run("move Op 20 64 0", "Op /dclaimadmin serverunclaim", "Op /dclaimadmin serverunclaimradius 1", "Op /dclaimadmin serverclaims");
        assertTrue(out.contains("There is no server claim here."), out);
        // The square around chunk 1, 0 spans x 0 to 2. The five server claims in columns 0 and 1
        // go; Alice's chunk and the three empty chunks at x 2 are skipped, leaving the three at x
        // -1.
        assertTrue(out.contains("Server claims in radius 1: 5 removed, 4 skipped."), out);
        assertTrue(out.contains("--- Server claims (3) ---"), out);
        // Block -10 is in chunk -1, one of those three. The nether has no claims yet, so all 9
        // chunks of radius 1 are claimed.
        out = run("move Op -10 64 0", "Op /dclaimadmin serverunclaim", "move Op 500 64 500 world_nether", "Op /dclaimadmin serversetspawnclaims 1");
        assertTrue(out.contains("Removed the server claim at world chunk -1, 0."), out);
        assertTrue(out.contains("Spawn claims in world_nether, radius 1: 9 claimed, 0 skipped."), out);
        // Alice's player claim outlasts every server claim and unclaim around it.
        assertTrue(plugin.claims().getClaim(new ClaimKey("world", 1, 0)).orElseThrow().isPlayerClaim());
    }

    @Test
    void blueMapDrawsEveryClaimAndFollowsChanges() {
        // The bluemap line installs BlueMap after the plug-in is already enabled; 16 diamonds pay
        // for two claims at 8.
        run("join Alice", "give Alice 16", "Alice /dclaim claim", "bluemap");
        String out = run("console /dclaimadmin bluemaprebuild", "console /dclaim version", "markers");
        assertTrue(out.contains("BlueMap markers rebuilt."), out);
        assertTrue(out.contains("BlueMap: enabled"), out);
        assertTrue(out.contains("map=world set=Diamond Claims id=diamondclaims_"), out);
        // Corners are block coordinates, so chunk 0 spans blocks 0 to 16 on both axes; player and
        // server claims get different fill and line colours.
        assertTrue(out.contains("label=Alice - world chunk 0/0 corners=0,0 16,0 16,16 0,16 fill=#00AAFF55 line=#00AAFFFF"), out);
        // Block -20 >> 4 gives chunk -2, whose corners run from -32 to -16. Alice then gives up 0,
        // 0, which Op takes as a server claim.
        out = run("move Alice -20 64 0", "Alice /dclaim claim", "move Alice 0 64 0", "Alice /dclaim unclaim", "join Op op", "Op /dclaimadmin serverclaim", "markers");
        assertTrue(out.contains("label=Alice - world chunk -2/0 corners=-32,0 -16,0 -16,16 -32,16"), out);
        assertTrue(out.contains("label=Server - world chunk 0/0 corners=0,0 16,0 16,16 0,16 fill=#FFAA0055 line=#FFAA00FF"), out);
        // The unclaim removed Alice's marker for 0, 0; the server claim there carries its own
        // label.
        assertFalse(out.contains("label=Alice - world chunk 0/0"), out);
        // A due time 1000 ms after the epoch is long past, so upkeepcheck expires the claim and
        // its marker goes with it.
        plugin.claims().setNextUpkeepDueAt(new ClaimKey("world", -2, 0), 1000);
        assertFalse(run("console /dclaimadmin upkeepcheck", "markers").contains("chunk -2/0"));
    }

    @Test
    void blueMapReadyAtStartHooksThroughItsCallback() throws Exception {
        run("join Alice", "give Alice 8", "Alice /dclaim claim");
        stop();
        // BlueMap is ready before the plug-in is enabled, so the hook arrives through BlueMap's
        // callback; the markers exist once a tick has run.
        start(true);
        assertTrue(run("tick 1", "markers").contains("label=Alice - world chunk 0/0"));
        // Installing BlueMap again hands over a new API, and after a tick the claims are drawn on
        // it too.
        assertTrue(run("bluemap", "tick 1", "markers").contains("label=Alice - world chunk 0/0"), "a BlueMap reload's new API is drawn on");
        stop();
        // With no BlueMap installed, a rebuild is refused.
        start();
        assertTrue(run("console /dclaimadmin bluemaprebuild").contains("BlueMap is not ready."));
    }

    @Test
    void tabCompletesEachCommandsArguments() {
        // Carol is known but offline, and Bob is on Alice's trust list.
        run("join Alice", "join Bob", "join Carol", "quit Carol", "Alice /dclaim trust Bob");
        // A typed prefix filters the words, as with "vi" and "server". Trust offers online
        // players, Alice included, but not offline Carol. Untrust offers only trusted names, and
        // nothing to the console. setowner offers every known player.
        String[][] cases = {
                {"tab Alice /dclaim vi", "visualize, visualise"},
                {"tab Alice /dclaim upkeep ", "pay, deposit, add, prepay, balance, credits"},
                {"tab Alice /dclaim upkeep pay ", "all"},
                {"tab Alice /dclaim upkeep add 1", "16"},
                {"tab Alice /dclaim trust ", "Alice, Bob"},
                {"tab Alice /dclaim untrust ", "Bob"},
                {"tab console /dclaim untrust ", ""},
                {"tab Alice /serverbank ", "balance, add, remove, set"},
                {"tab Alice /serverbank set ", "1, 8, 64"},
                {"tab Alice /dclaimadmin server", "serverclaim, serverunclaim, serverclaimradius, serverunclaimradius, serverclaims, serversetspawnclaims"},
                {"tab Alice /dclaimadmin setowner ", "Alice, Bob, Carol"},
                {"tab Alice /dclaimadmin takeupkeep Bob ", "1, 2, 8, 64"},
                {"tab Alice /dclaimadmin serverclaimradius ", "0, 1, 2, 3, 5, 8"},
                {"tab Alice /claim ", ""},
        };
        for (String[] tabCase : cases) {
            // The whole output of a tab line must be exactly one completions line.
            assertEquals("completions: " + tabCase[1] + "\n", run(tabCase[0]), tabCase[0]);
        }
    }
}
