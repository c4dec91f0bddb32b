/*
 * Runs the script for three iterations once, before all tests, against one tenant with two
 * accounts, and each test then reads the same shared slices of the tenant's request log. The
 * helper run writes the databank, starts the host and splits the log into one list per iteration.
 * The wrong-password test calls run again with its own tenant and its own temporary folder, so the
 * shared record is left as it was.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs script through its host against the stand-in tenant and reads the tenant's record. In each
// iteration's record, entry 9 is the sign-in post, 10 to 14 the home page, 15 the sign-off.
class ScriptTest {

    static TenantServer tenant;
    static List<List<TenantServer.Entry>> iterations;

    @BeforeAll
    static void runThreeIterations(@TempDir Path folder) throws Exception {
        // Port 0 lets the system pick a free port, which run reads back through port() when it
        // writes the host columns.
        tenant = new TenantServer(0, "ann:secret1", "bob:secret2");
        iterations = run(tenant, folder, 3, "ann,secret1", "bob,secret2");
    }

    static List<List<TenantServer.Entry>> run(TenantServer tenant, Path folder, int count, String... rows)
            throws Exception {
        String host = "localhost:" + tenant.port() + ",";
        // Both host columns get the same address, so a row reads
        // localhost:PORT,localhost:PORT,ann,secret1.
        Files.writeString(folder.resolve("databank.csv"), "host,login-host,username,password\n"
                + host + host + String.join("\n" + host + host, rows));
        ScriptHost.main(new String[] {String.valueOf(count), folder.toString()});
        List<List<TenantServer.Entry>> iterations = new ArrayList<>();
        for (TenantServer.Entry entry : tenant.log) {
            // Only the path with the trailing slash starts a new group, so the reload after
            // sign-off, which asks for /analytics without the slash, stays in its iteration. The
            // log must begin with such a request, or get(-1) throws.
            if (entry.path().equals("/analytics/")) {
                iterations.add(new ArrayList<>());
            }
            iterations.get(iterations.size() - 1).add(entry);
        }
        return iterations;
    }

    static boolean all(List<TenantServer.Entry> entries, String cacheControl, String user) {
        // String.valueOf turns an absent header or user into the text null, so passing "null"
        // checks that the value is absent.
        return entries.stream().allMatch(e -> String.valueOf(e.cacheControl()).equals(cacheControl)
                && String.valueOf(e.user()).equals(user));
    }

    @Test
    void eachIterationSignsInWithTheNextRowAndRunsTheStepsInOrder() {
        String images = " GET image".repeat(8);
        for (List<TenantServer.Entry> iteration : iterations) {
            // Image paths collapse to image, and other paths keep only the first word of their
            // query, so auth_cred_submit and /analytics/ appear whole.
            assertEquals("GET /analytics/" + images + " POST /oam/server/auth_cred_submit GET CacheStaticFiles"
                    + " POST bieehome GET CheckAuthStatus GET CheckAuthStatus GET CacheStaticFiles GET Logoff"
                    + " GET /analytics" + images, iteration.stream().map(e -> e.method() + " "
                    + e.path().replaceFirst(".*/images/.*", "image").replaceFirst(".*[?]", "").replaceFirst("&.*", ""))
                    .collect(Collectors.joining(" ")));
            assertTrue(iteration.stream().allMatch(e -> e.language().equals("en-US")));
        }
        // Two rows over three iterations wrap around, so the third iteration signs in as ann
        // again.
        assertEquals(List.of("ann", "bob", "ann"), iterations.stream().map(i -> i.get(9).user()).toList());
    }

    @Test
    void signInPostsTheServedRequestIdAndFallsBackForMissingInputs() {
        for (int i = 0; i < 3; i++) {
            String form = iterations.get(i).get(9).form();
            // Each iteration is served two sign-in pages: step 1's and the reload in step 5.
            assertTrue(form.contains("&request_id=" + List.copyOf(tenant.requestIds.keySet()).get(2 * i) + "&"), form);
            // The served sign-in page has none of these inputs, yet the post still carries each of
            // them with the text null.
            assertTrue(form.contains("&oam_mt=null&ovm=null&cloud=null&"), form);
            // Entries 1 to 8 are the images loaded before sign-in, so they have no Cache-Control
            // header and no session.
            assertTrue(all(iterations.get(i).subList(1, 9), "null", "null"));
        }
    }

    @Test
    void homePageLoadsTheExtractedFramesInTheSignedInSession() {
        for (List<TenantServer.Entry> iteration : iterations) {
            List<TenantServer.Entry> home = iteration.subList(10, 15);
            assertTrue(home.get(0).path().matches(".*\\?CacheStaticFiles&timeout=3&frame=signin-\\w+"));
            assertEquals("startPage=1", home.get(1).form());
            assertTrue(home.get(4).path().matches(".*\\?CacheStaticFiles&frame=home-\\w+"));
            assertTrue(all(home, "null", iteration.get(9).user()));
        }
    }

    @Test
    void signOffEndsTheSession() {
        for (List<TenantServer.Entry> iteration : iterations) {
            // The sign-off is logged with its user because the tenant looks up the session before
            // removing it, and the reload at entry 16 has none.
            assertEquals(iteration.get(9).user(), iteration.get(15).user());
            assertNull(iteration.get(16).user());
        }
        // Every session opened across the three iterations was removed by its sign-off.
        assertTrue(tenant.sessions.isEmpty());
    }

    @Test
    void signInReloadRevalidatesTheImages() {
        for (List<TenantServer.Entry> iteration : iterations) {
            // Entries 17 to 24 are the images loaded again by the reload after sign-off.
            assertTrue(all(iteration.subList(17, 25), "max-age=0", "null"));
        }
    }

    @Test
    void wrongPasswordStopsOnlyItsIteration(@TempDir Path folder) throws Exception {
        List<List<TenantServer.Entry>> runs = run(new TenantServer(0, "ann:secret1"), folder, 2, "ann,wrong", "ann,secret1");
        // A 401 on the sign-in post ends the first iteration at entry 9, which gives ten entries,
        // while the second iteration still makes all 25 requests.
        assertEquals(10, runs.get(0).size());
        assertNull(runs.get(0).get(9).user());
        assertEquals(25, runs.get(1).size());
        assertEquals("ann", runs.get(1).get(15).user());
    }
}
