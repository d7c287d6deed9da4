/*
 * Checks upkeep: deposits that turn diamonds into credit, paying overdue periods, the balance
 * summary, the pass that moves due times on and expires claims, status words and admin changes to
 * credit. Most tests seed claims.yml and players.yml through reloadWith, whose reload runs one
 * upkeep pass. The numbers follow a 7-day period, an upkeep of 2 per chunk and a grace of 3 days
 * past the due time. A manual payment renews from now, while the pass moves a due time on from
 * where it stood.
 */
package dev.renbevio.diamondclaims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renbevio.diamondclaims.claims.Claim;
import dev.renbevio.diamondclaims.claims.ClaimKey;
import dev.renbevio.diamondclaims.claims.ClaimType;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class UpkeepJobsTest extends PluginTestBase {
    /**
     * Fails if chunk chunkX, 0 of the world is unclaimed.
     */
    private long dueAt(String world, int chunkX) {
        return plugin.claims().getClaim(new ClaimKey(world, chunkX, 0)).orElseThrow().nextUpkeepDueAt();
    }

    @Test
    void depositTurnsDiamondsIntoCredit() {
        // Of 7 diamonds, 5 become credit. Adding 3 more fails with only 2 held, and both a
        // non-number and a missing amount print usage.
        String out = run("join Alice", "give Alice 7", "Alice /dclaim upkeep prepay 5", "Alice /dclaim upkeep add 3", "Alice /dclaim upkeep deposit x", "Alice /dclaim upkeep deposit", "diamonds Alice");
        assertTrue(out.contains("Deposited 5 diamond(s). Upkeep credit: 5."), out);
        assertTrue(out.contains("You own no claims yet; the credit waits for them."), out);
        assertTrue(out.contains("You want to deposit 3 diamond(s) but hold 2."), out);
        assertEquals(2, out.split("Usage: /dclaim upkeep deposit <amount>").length - 1, out);
        assertTrue(out.contains("Alice holds 2 diamond(s)"), out);
        // The 5 deposited are counted in the bank as upkeep income.
        assertTrue(run("console /serverbank").contains("from upkeep: 5"));
    }

    @Test
    void payUsesCreditFirstThenDiamondsAndRenewsFromNow() throws Exception {
        long now = System.currentTimeMillis();
        run("join Alice");
        // Chunks 0 and 1 are a day overdue and chunk 2 is due in three days. The reload's pass
        // can't pay a 2-diamond period from credit 1, so it warns of 4 due on 2 claims.
        String out = reloadWith(claim("world;0;0", "Alice", now - DAY) + claim("world;1;0", "Alice", now - DAY) + claim("world;2;0", "Alice", now + 3 * DAY), credit("Alice", 1));
        assertTrue(out.contains("Upkeep of 4 diamond(s) is due for 2 claim(s). Credit: 1."), out);
        // First pay: 4 due, 1 from credit, 3 still needed but only 2 diamonds held, so it is
        // refused. With one more diamond, 1 credit and 3 diamonds pay; the third pay finds nothing
        // due.
        out = run("give Alice 2", "Alice /dclaim upkeep pay", "give Alice 1", "Alice /dclaim upkeep pay", "Alice /dclaim upkeep pay", "diamonds Alice");
        assertTrue(out.contains("4 diamond(s) are due. Your 1 credit leaves 3 to pay in diamonds, and you hold 2."), out);
        assertTrue(out.contains("Paid 4 for 2 claim(s): 1 from credit, 3 in diamonds."), out);
        assertTrue(out.contains("No upkeep is due. Upkeep credit: 0."), out);
        assertTrue(out.contains("Alice holds 0 diamond(s)"), out);
        // Renewed claims fall due 7 days after the payment, within a minute, not 7 days after the
        // old due time; chunk 2, which was not due, keeps its time.
        assertTrue(Math.abs(dueAt("world", 0) - (now + 7 * DAY)) < 60_000L);
        assertEquals(now + 3 * DAY, dueAt("world", 2));
        // Only the 3 paid in diamonds reach the bank; the 1 credit came straight from players.yml.
        assertTrue(run("console /serverbank").contains("from upkeep: 3"));
        reloadWith(claim("world;0;0", "Alice", now - DAY), "");
        // With no credit in the reloaded file, the 5 given lets pay all cover the 2 due from
        // credit alone.
        assertTrue(run("console /dclaimadmin giveupkeep Alice 5", "Alice /dclaim upkeep pay all").contains("Paid 2 for 1 claim(s) from credit (2)."));
    }

    @Test
    void balanceShowsCreditAndWhatItCovers() throws Exception {
        // 20 credit is enough for two claims at 8, and no claims are owned yet.
        String out = run("join Alice", "give Alice 20", "Alice /dclaim upkeep deposit 20", "Alice /dclaim credits");
        assertTrue(out.contains("Claims your credit pays for: 2"), out);
        assertTrue(out.contains("You own no claims."), out);
        // Alice holds no diamonds, so both claims come from credit, leaving 4. Two claims at 2
        // cost 4 a period, which the credit covers once.
        out = run("Alice /dclaim claim", "move Alice 20 64 0", "Alice /dclaim claim", "Alice /dclaim upkeep balance");
        assertTrue(out.contains("Credit: 4") && out.contains("Claims owned: 2") && out.contains("Upkeep per period for all claims: 4"), out);
        assertTrue(out.contains("Periods your credit covers: 1"), out);
        assertFalse(out.contains("You own no claims."), out);
    }

    @Test
    void processingPaysWholePeriodsAndExpiresPastGrace() throws Exception {
        long now = System.currentTimeMillis();
        // The pass pays 2 from credit per period and moves the due time on 7 days each time, while
        // it stays overdue. Alice, 12 days late with 3, pays once to 5 days late with 1 left, past
        // the 3-day grace, so her claim expires. Bob, 8 days late with 2, pays once to 1 day late
        // and stays in grace. Carol, 15 days late with 10, pays three times, reaching 6 days ahead
        // with 4 left.
        String claims = claim("world;0;0", "Alice", now - 12 * DAY) + claim("world;1;0", "Bob", now - 8 * DAY) + claim("world;2;0", "Carol", now - 15 * DAY);
        String out = reloadWith(claims, credit("Alice", 3) + credit("Bob", 2) + credit("Carol", 10));
        assertTrue(out.contains("Expired DiamondClaims claim: owner UUID=" + id("Alice")), out);
        assertFalse(plugin.claims().isClaimed(new ClaimKey("world", 0, 0)));
        // An expired claim is also written to expired-claims.log.
        assertTrue(Files.readString(data("expired-claims.log")).contains("owner=Alice, world=world, chunkX=0, chunkZ=0"));
        assertEquals(now - DAY, dueAt("world", 1));
        assertEquals(now + 6 * DAY, dueAt("world", 2));
        assertEquals(1, plugin.players().credit(id("Alice")));
        assertEquals(0, plugin.players().credit(id("Bob")));
        assertEquals(4, plugin.players().credit(id("Carol")));
        // With upkeep free, a claim 30 days late steps on by 7 days to -23, -16, -9, -2 and then
        // +5, with no credit at all.
        write("config.yml", "upkeep:\n  cost-diamonds-per-chunk: 0\n");
        reloadWith(claim("world;3;0", "Alice", now - 30 * DAY), "");
        assertEquals(now + 5 * DAY, dueAt("world", 3));
    }

    @Test
    void statusFollowsDueTimeAndGrace() {
        long now = System.currentTimeMillis();
        long minute = 60_000L;
        String[] expected = {"covered", "in grace", "in grace", "due"};
        // Due a minute ahead is covered; a minute late or just under three days late is in grace;
        // a minute past three days late is due.
        long[] dueTimes = {now + minute, now - minute, now - 3 * DAY + minute, now - 3 * DAY - minute};
        for (int index = 0; index < dueTimes.length; index++) {
            Claim claim = new Claim(new ClaimKey("world", 0, 0), ClaimType.PLAYER, id("Alice"), "Alice", 0L, dueTimes[index], 8L, null, null);
            assertEquals(expected[index], plugin.upkeep().claimStatus(claim));
        }
        // A server claim needs no upkeep, whatever its due time.
        Claim server = new Claim(new ClaimKey("world", 0, 0), ClaimType.SERVER, null, "Server", 0L, 0L, 0L, null, null);
        assertEquals("no upkeep required", plugin.upkeep().claimStatus(server));
    }

    @Test
    void upkeepCheckExpiresTellsTheOwnerAndWarnsTheDue() {
        long now = System.currentTimeMillis();
        run("join Alice", "join Bob", "give Alice 8", "give Bob 8", "Alice /dclaim claim", "move Bob 20 64 0", "Bob /dclaim claim");
        // Alice's claim is 10 days late, past grace; Bob's is one day late, within it.
        plugin.claims().setNextUpkeepDueAt(new ClaimKey("world", 0, 0), now - 10 * DAY);
        plugin.claims().setNextUpkeepDueAt(new ClaimKey("world", 1, 0), now - DAY);
        String out = run("console /dclaimadmin upkeepcheck");
        assertTrue(out.contains("[Alice] [DiamondClaims] Your claim at world chunk 0, 0 expired: upkeep was not paid."), out);
        // Bob is only warned and keeps his claim.
        assertTrue(out.contains("[Bob] [DiamondClaims] Upkeep of 2 diamond(s) is due for 1 claim(s). Credit: 0."), out);
        assertTrue(out.contains("Upkeep check done. Expired claims: 1."), out);
        assertTrue(plugin.claims().isClaimed(new ClaimKey("world", 1, 0)));
    }

    @Test
    void adminsGiveAndTakeCredit() {
        // Alice is offline and found by her lower-case name. Taking 50 takes only the 5 she has.
        // An unknown player, a negative amount and a missing amount each fail, and Alice, who is
        // not an admin, is refused.
        String out = run("join Alice", "quit Alice", "join Op op", "Op /dclaimadmin giveupkeep alice 5", "Op /dclaimadmin takeupkeep Alice 50",
                "Op /dclaimadmin giveupkeep Nobody 5", "Op /dclaimadmin giveupkeep Alice -1", "Op /dclaimadmin giveupkeep Alice", "join Alice", "Alice /dclaimadmin giveupkeep Alice 5");
        assertTrue(out.contains("Gave 5 credit to Alice. Credit now: 5."), out);
        assertTrue(out.contains("Took 5 credit from Alice. Credit now: 0."), out);
        assertTrue(out.contains("That player has never been on this server."), out);
        assertTrue(out.contains("The amount must be a positive whole number."), out);
        assertTrue(out.contains("[Op] [DiamondClaims] Usage: /dclaimadmin"), out);
        assertTrue(out.contains("[Alice] [DiamondClaims] You do not have permission to do that."), out);
    }
}
