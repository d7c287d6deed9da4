/*
 * Covers the player side of claims through console lines: files written on enable and reloaded
 * after a restart, buying a chunk with diamonds or upkeep credit, the claim cap, refunds limited
 * by the server bank, info, list, the text map, border particles, trust, and ClaimListener's block
 * protection. The numbers here follow a default claim price of 8 and an upkeep of 2 per chunk.
 * Block positions given to move, break and the like map to chunks by a right shift of four bits,
 * so block 20 is chunk 1 and block -10 is chunk -1.
 */
package dev.renbevio.diamondclaims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ClaimJobsTest extends PluginTestBase {
    @Test
    void enableCopiesDefaultsAndDisableSavesWhatARestartLoads() throws Exception {
        // run with no lines returns the start-up output.
        assertTrue(run().contains("[INFO] [DiamondClaims] DiamondClaims enabled."));
        for (String file : new String[] {"config.yml", "messages.yml", "claims.yml", "bank.yml", "players.yml"}) {
            assertTrue(Files.exists(data(file)), file);
        }
        // Of Alice's 20 diamonds, 4 go into credit and 8 pay for the claim. Both sums reach the
        // server bank, which is why it shows 12 after the restart.
        run("join Alice", "give Alice 20", "Alice /dclaim upkeep deposit 4", "Alice /dclaim claim", "join Bob", "Alice /dclaim trust Bob");
        stop();
        start();
        String after = run("join Alice", "Alice /dclaim list", "Alice /dclaim trustlist", "Alice /dclaim balance", "Alice /serverbank");
        assertTrue(after.contains("world: 0,0"), after);
        assertTrue(after.contains("Trusted: Bob"), after);
        assertTrue(after.contains("Credit: 4"), after);
        assertTrue(after.contains("Server bank: 12 diamond(s)"), after);
    }

    @Test
    void upkeepRunsAtStartAndOnTheHourlyTimer() throws Exception {
        // The file is written while the plug-in is stopped so that start loads it; a due time of
        // 1000 is long past.
        stop();
        write("claims.yml", "claims:\n" + claim("world;0;0", "Alice", 1000));
        start();
        // The upkeep pass run at start expires that claim and logs the owner's UUID.
        assertTrue(run().contains("Expired DiamondClaims claim: owner UUID=" + id("Alice")));
        run("join Alice", "give Alice 8", "Alice /dclaim claim");
        // The new claim gets the same past due time, so only a later timed pass can expire it.
        plugin.claims().setNextUpkeepDueAt(plugin.claims().allClaims().iterator().next().key(), 1000);
        // No pass runs in the first 1199 ticks; the 1200th tick runs one, and it tells Alice her
        // claim expired.
        assertFalse(run("tick 1199").contains("Expired"));
        assertTrue(run("tick 1").contains("[Alice] [DiamondClaims] Your claim at world chunk 0, 0 expired"));
    }

    @Test
    void claimPaysFromInventoryAndTheShortcutDoesTheSame() {
        // 10 diamonds pay for one claim and leave 2. /claim then refuses chunk 1, 0 just as
        // /dclaim claim would, quoting the price, the diamonds held and the credit.
        String out = run("join Alice", "give Alice 10", "Alice /dclaim claim", "diamonds Alice", "move Alice 20 64 0", "Alice /claim", "diamonds Alice");
        assertTrue(out.contains("Chunk claimed for 8 diamond(s)."), out);
        assertTrue(out.contains("Alice holds 2 diamond(s)"), out);
        assertTrue(out.contains("A claim costs 8 diamonds. You hold 2 diamond(s) and 0 credit."), out);
        assertEquals(1, plugin.claims().countClaims(id("Alice")));
    }

    @Test
    void claimUsesCreditOnlyWhenDiamondsFallShortAndNeverSplits() {
        // 13 diamonds less the 8 deposited leave 5 diamonds and 8 credit.
        run("join Alice", "give Alice 13", "Alice /dclaim upkeep deposit 8");
        // 5 diamonds can't cover 8, so the whole price comes from credit and the diamonds stay.
        // After 3 more, 8 diamonds pay for the next chunk.
        String out = run("Alice /dclaim claim", "diamonds Alice", "move Alice 20 64 0", "give Alice 3", "Alice /dclaim claim", "diamonds Alice");
        assertTrue(out.contains("Chunk claimed for 8 upkeep credit. Credit left: 0."), out);
        assertTrue(out.contains("Alice holds 5 diamond(s)"), out);
        assertTrue(out.contains("Chunk claimed for 8 diamond(s)."), out);
        run("move Alice 40 64 0", "give Alice 6", "Alice /dclaim upkeep deposit 6");
        // In chunk 2, 0 Alice has 6 credit and then 4 diamonds, each short of 8. Together they
        // make 10, but the price is never split, so the claim is refused and the count stays 2.
        assertTrue(run("give Alice 4", "Alice /dclaim claim").contains("You hold 4 diamond(s) and 6 credit."));
        assertEquals(2, plugin.claims().countClaims(id("Alice")));
    }

    @Test
    void claimRefusesAClaimedChunkAndTheCap() throws Exception {
        run("join Alice", "join Bob", "give Alice 64", "give Bob 64", "Alice /dclaim claim");
        assertTrue(run("Bob /dclaim claim").contains("This chunk is already claimed by Alice."));
        // Only the cap is set. After the reload it is 1, which Alice's single claim already
        // reaches.
        write("config.yml", "claim:\n  max-claims-default: 1\n");
        run("console /dclaimadmin reload");
        assertTrue(run("move Alice 20 64 0", "Alice /dclaim claim").contains("You already hold the most claims allowed (1)."));
    }

    @Test
    void unclaimRefundsThePercentTheBankCanPay() throws Exception {
        write("config.yml", "claim:\n  refund-percent: 50\n");
        // Alice pays 16 of her 24 diamonds for chunks 0, 0 and 1, 0, so the bank holds 16.
        run("console /dclaimadmin reload", "join Alice", "join Bob", "give Alice 24", "Alice /dclaim claim", "move Alice 20 64 0", "Alice /dclaim claim");
        // Bob tries the unclaimed chunk 2, 0, then Alice's 1, 0. Alice, also standing in 1, 0,
        // gets half of 8 back and holds 8 + 4 = 12.
        String out = run("move Bob 40 64 0", "Bob /dclaim unclaim", "move Bob 20 64 0", "Bob /dclaim unclaim", "Alice /dclaim unclaim", "diamonds Alice");
        assertTrue(out.contains("[Bob] [DiamondClaims] This chunk is not claimed."), out);
        assertTrue(out.contains("[Bob] [DiamondClaims] You do not own this chunk."), out);
        assertTrue(out.contains("Claim removed. Refund: 4 diamond(s)."), out);
        assertTrue(out.contains("Alice holds 12 diamond(s)"), out);
        // Two claims would refund 4 each, 8 in all, but after set 1 the bank can pay only 1.
        run("Alice /dclaim claim", "console /serverbank set 1");
        assertTrue(run("Alice /dclaim unclaimall").contains("Removed 2 claim(s). Refund: 1 diamond(s)."));
        assertTrue(run("console /serverbank").contains("Server bank: 0 diamond(s)"));
    }

    @Test
    void adminsUnclaimOthersWithoutRefund() throws Exception {
        // A full refund would return 8, yet an admin's unclaim of Alice's chunk returns nothing,
        // and the bank keeps her payment.
        write("config.yml", "claim:\n  refund-percent: 100\n");
        run("console /dclaimadmin reload", "join Alice", "join Op op", "give Alice 8", "Alice /dclaim claim");
        assertTrue(run("Op /dclaim unclaim").contains("Claim removed. Refund: 0 diamond(s)."));
        assertTrue(run("console /serverbank").contains("Server bank: 8 diamond(s)"));
    }

    @Test
    void infoShowsTheClaimAndItsUpkeepToTheOwner() {
        // Both players stand at block -1, 17 in chunk -1, 1, which Alice claims.
        run("join Alice", "join Bob", "give Alice 8", "move Alice -1 64 17", "move Bob -1 64 17", "Alice /dclaim claim");
        String out = run("Alice /dclaim info");
        assertTrue(out.contains("Owner: Alice"), out);
        assertTrue(out.contains("Type: player claim"), out);
        assertTrue(out.contains("Location: world chunk -1, 1"), out);
        // A new claim's due time lies ahead, so it shows as covered, while credit 0 falls short of
        // the next upkeep of 2.
        assertTrue(out.contains("Status: covered"), out);
        assertTrue(out.contains("Your credit (0) does not cover the next upkeep of 2."), out);
        // Bob is not the owner, so info shows him no upkeep status.
        assertFalse(run("Bob /dclaim info").contains("Status"));
        assertTrue(run("move Bob 40 64 0", "Bob /dclaim info").contains("Owner: nobody (unclaimed)"));
    }

    @Test
    void listGroupsOwnClaimsByWorld() {
        assertTrue(run("join Alice", "Alice /dclaim list").contains("You have no claims."));
        // Block -40 >> 4 gives chunk -3, so the second claim is 1, -3; the third is in the nether.
        run("give Alice 24", "Alice /dclaim claim", "move Alice 20 64 -40", "Alice /dclaim claim", "move Alice 0 64 0 world_nether", "Alice /dclaim claim");
        String out = run("Alice /dclaim list");
        assertTrue(out.contains("world: 0,0; 1,-3"), out);
        assertTrue(out.contains("world_nether: 0,0"), out);
    }

    @Test
    void mapMarksThePlayerOwnAndOthersClaims() throws Exception {
        write("config.yml", "map:\n  radius: 1\n");
        run("console /dclaimadmin reload", "join Alice", "join Bob", "give Alice 8", "give Bob 8", "Alice /dclaim claim", "move Bob -20 64 0", "Bob /dclaim claim");
        // Alice stands in chunk -1, 0, between Bob's -2, 0 and her own 0, 0, which gives the
        // middle row X*O; the rows above and below are unclaimed.
        String out = run("move Alice -10 64 0", "Alice /dclaim map");
        assertTrue(out.contains("[Alice] [DiamondClaims] ...\n[Alice] [DiamondClaims] X*O\n[Alice] [DiamondClaims] ...\n"), out);
        assertTrue(out.contains("* = you, . = unclaimed, O = your claim, X = claimed by others"), out);
    }

    @Test
    void showDrawsBordersInTheClaimColoursForTheConfiguredTime() throws Exception {
        // Bob is trusted, so the popup over Alice's chunk reads Trusted: Alice.
        run("join Alice", "join Bob", "give Alice 8", "Alice /dclaim claim", "Alice /dclaim trust Bob");
        String out = run("Bob /dclaim visualise", "tick 1");
        assertTrue(out.contains("[Bob actionbar] Trusted: Alice"), out);
        // This draw covers 9 chunk outlines of 84 particles each: one in the claim's colour and 8
        // unclaimed, 8 × 84 = 672.
        assertTrue(out.contains("[Bob particles] #4196FF=84 #F5F5F5=672"), out);
        // After the move the draw follows Bob into chunk 1, 0. Its 3 by 3 square still holds only
        // Alice's claim, so the counts repeat.
        out = run("tick 9", "move Bob 20 64 0", "tick 1");
        assertTrue(out.contains("[Bob actionbar] Unclaimed"), out);
        assertTrue(out.contains("#4196FF=84 #F5F5F5=672"), out);
        write("config.yml", "visual:\n  duration-seconds: 1\n  popup-type: title\n");
        run("console /dclaimadmin reload");
        // nearby starts a display while the first is still running, so the first is stopped.
        out = run("move Bob 0 64 0", "Bob /dclaim nearby", "tick 30");
        assertTrue(out.contains("Stopped the earlier border display."), out);
        assertTrue(out.contains("[Bob title] Trusted: Alice"), out);
        // Only two draws happen in 30 ticks, because the one-second display ends first.
        assertEquals(2, out.split("Bob particles").length - 1, out);
        // These draws cover 25 outlines, a 5 by 5 square: Alice's chunk and 24 unclaimed ones, 24
        // × 84 = 2016.
        assertTrue(out.contains("#4196FF=84 #F5F5F5=2016"), out);
    }

    @Test
    void showClampsTheRadiusAndCanBeTurnedOff() throws Exception {
        write("config.yml", "visual:\n  show-radius: 9\n  max-radius: 0\n");
        String out = run("console /dclaimadmin reload", "join Alice", "Alice /dclaim show", "tick 1");
        assertTrue(out.contains("Radius 9 is larger than 0; showing 0."), out);
        // Clamped to 0, only Alice's own unclaimed chunk is drawn: one outline of 84 particles.
        assertTrue(out.contains("[Alice particles] #F5F5F5=84"), out);
        write("config.yml", "visual:\n  enabled: false\n");
        out = run("console /dclaimadmin reload", "Alice /dclaim showclaim");
        assertTrue(out.contains("Claim borders are turned off."), out);
    }

    @Test
    void trustAndUntrustByNameOrUuid() {
        run("join Alice", "join Bob", "join Carol", "quit Carol", "give Alice 8", "Alice /dclaim claim");
        // Trust with no name prints usage; Alice can't trust herself; an unknown name fails;
        // offline "carol" is found in lower case and listed as Carol.
        String out = run("Alice /dclaim trust", "Alice /dclaim trust Alice", "Alice /dclaim trust Nobody", "Alice /dclaim trust carol", "Alice /dclaim trust Bob", "Alice /dclaim trustlist");
        assertTrue(out.contains("Usage: /dclaim trust <player>"), out);
        assertTrue(out.contains("You cannot trust yourself."), out);
        assertTrue(out.contains("That player has never been on this server."), out);
        assertTrue(out.contains("Trusted: Bob, Carol"), out);
        // Block 1, 64, 1 is in Alice's chunk 0, 0, where trusted Bob may break.
        assertTrue(run("break Bob 1 64 1").contains("allowed"));
        // "BOB" matches whatever its case and the reply echoes the text as typed; Carol goes by
        // UUID; the last try finds Bob already removed.
        out = run("Alice /dclaim untrust BOB", "Alice /dclaim untrust " + id("Carol"), "Alice /dclaim untrust Bob", "Alice /dclaim trustlist");
        assertTrue(out.contains("BOB is no longer trusted."), out);
        assertTrue(out.contains(id("Carol") + " is no longer trusted."), out);
        assertTrue(out.contains("That player is not on your trust list."), out);
        assertTrue(out.contains("You trust nobody."), out);
        assertTrue(run("break Bob 1 64 1").contains("cancelled"));
    }

    @Test
    void strangersCannotBreakPlaceOrUseInAClaim() {
        run("join Alice", "join Bob", "give Alice 8", "Alice /dclaim claim");
        String out = run("break Bob 1 64 1", "place Bob 1 64 1", "use Bob 1 64 1");
        // Each of the three actions sends its own message naming the owner.
        assertEquals(3, out.split("\\[Bob\\] \\[DiamondClaims\\] This chunk belongs to Alice.").length - 1, out);
        assertTrue(out.contains("break by Bob: cancelled") && out.contains("place by Bob: cancelled") && out.contains("use by Bob: cancelled"), out);
        // The owner passes, and block 17 lies in the unclaimed chunk 1, 0.
        out = run("break Alice 1 64 1", "place Alice 1 64 1", "use Alice 1 64 1", "break Bob 17 64 1");
        assertFalse(out.contains("cancelled"), out);
    }

    @Test
    void serverClaimsAreClosedToAllButAdmins() {
        // Alice trusts Op but owns no claim here, and her trust list does not open a server claim
        // to her.
        run("join Alice", "join Op op", "Op /dclaimadmin serverclaim", "give Alice 8", "Alice /dclaim trust Op");
        assertTrue(run("break Alice 1 64 1").contains("This chunk belongs to Server."));
        // No one is trusted on a server claim, so Op gets through only with the admin permission.
        assertTrue(run("break Op 1 64 1").contains("break by Op: allowed"));
    }
}
