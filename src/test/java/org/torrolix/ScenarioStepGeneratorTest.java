/*
 * Runs ScenarioStepGenerator.main end to end against a fresh copy of sample.accdb, then reads
 * SCN_STEPS_AUTOMATION back over UCanAccess to check which rows the run wrote, kept or deleted.
 * Each test first edits the source tables through sql, then calls run with the retain flag, and
 * asserts on the captured console text and on count queries. copySampleDatabase points user.dir at
 * the temporary folder so that configReader loads the config.properties written there, and
 * restoreUserDir must undo this after every test.
 */
package org.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs main as the program runs it, on a copy of sample.accdb (scenario SCN001: stage Login with
 * LaunchApp, 3 steps, 1 iteration; stage SearchProduct with SearchItem, 2 steps, 2 iterations).
 */
public class ScenarioStepGeneratorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured when the class is instantiated, before any test changes user.dir, so it still names
     * the project folder that holds sample.accdb.
     */
    private final String userDir = System.getProperty("user.dir");
    private File db;

    @Before
    public void copySampleDatabase() throws Exception {
        db = new File(folder.getRoot(), "sample.accdb");
        Files.copy(Paths.get(userDir, "sample.accdb"), db.toPath());
        Files.copy(Paths.get(userDir, "log4j.properties"), folder.getRoot().toPath().resolve("log4j.properties"));
        writeConfig(db);
        // configReader builds its path from user.dir on every call, so this must be set before run
        // or main would read the project's own config.properties.
        System.setProperty("user.dir", folder.getRoot().getPath());
    }

    @After
    public void restoreUserDir() {
        // Restores user.dir even when a test fails, so later tests still find sample.accdb in the
        // project folder.
        System.setProperty("user.dir", userDir);
    }

    private void writeConfig(File dbFile) throws Exception {
        // Backslashes become forward slashes because Properties.load treats a backslash as an
        // escape, which would strip the separators from a Windows path.
        Files.write(folder.getRoot().toPath().resolve("config.properties"),
                ("dbpath=" + dbFile.getAbsolutePath().replace('\\', '/') + "\n").getBytes());
    }

    private String run(String retain) throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        // Both streams go into one buffer, so text printed to either is checked as a single
        // string; the finally block restores them even if main throws.
        System.setOut(new PrintStream(captured, true));
        System.setErr(new PrintStream(captured, true));
        try {
            ScenarioStepGenerator.main(new String[] {"SCN001", retain});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return captured.toString();
    }

    private List<String> sql(String query, Object... params) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:ucanaccess://" + db.getPath());
                PreparedStatement stmt = conn.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            // execute returns true only for a query with a result set, so INSERT, UPDATE and
            // DELETE calls return an empty list.
            if (stmt.execute()) {
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }

    private String count(String where, Object... params) throws Exception {
        // COUNT(*) always yields exactly one row, so get(0) is the count as a string.
        return sql("SELECT COUNT(*) FROM SCN_STEPS_AUTOMATION WHERE " + where, params).get(0);
    }

    @Test
    public void generatesARowForEachStageSubFunctionIterationAndStep() throws Exception {
        // The assertions expect this extra mapping to add no rows: the total stays 7, LaunchApp's
        // 3 steps × 1 iteration plus SearchItem's 2 steps × 2 iterations, and no SearchItem row
        // has FUNC_SEQUENCE 1.
        sql("INSERT INTO FUNC_SUBFUNC_MAP VALUES ('SCN001', 'Login', 1, 'SF02', 'SearchItem', 2, 1, 1, 'N')");

        String output = run("N");

        assertTrue(output, output.contains("SCENARIO STEP GENERATION COMPLETED SUCCESSFULLY"));
        assertTrue(output.indexOf("STAGE 1.0: Login") < output.indexOf("STAGE 2.0: SearchProduct"));
        assertEquals("7", count("SCN_ID = 'SCN001'"));
        assertEquals("3", count("SUBFUNC_NAME = 'LaunchApp' AND ITERATION = 1 AND FUNC_SEQUENCE = 1"));
        assertEquals("2", count("SUBFUNC_NAME = 'SearchItem' AND ITERATION = 2 AND FUNC_SEQUENCE = 2"));
        assertEquals("0", count("SUBFUNC_NAME = 'SearchItem' AND FUNC_SEQUENCE = 1"));
        assertEquals("1", count("STEP_ID = '2' AND SUBFUNC_NAME = 'LaunchApp' AND TYPE = 'xpath' AND OR_ID = 2"
                + " AND LOCATOR = ? AND DATA_01 = 'EMPTY' AND DATA_02 = 'EMPTY' AND HARD_ASSERT = 'Y'", "//input[@id=\"user\"]"));
    }

    @Test
    public void regenerationUpdatesMatchingRowsAndRetainsOnlyWithY() throws Exception {
        // These NULLs check that a run still writes all rows when those columns are empty.
        sql("UPDATE FUNC_SUBFUNC_MAP SET ITERATION_SEQUENCE = NULL WHERE SUBFUNC_NAME = 'LaunchApp'");
        sql("UPDATE FUNC_STEPS SET STEP_DESCRIPTION = NULL WHERE STEP_ID = '1'");
        run("N");
        sql("UPDATE SCN_STEPS_AUTOMATION SET DATA_01 = 'kept', SKIP_STEP = 'Y'");
        sql("UPDATE OBJECT_REPO SET LOCATOR = 'newLogin' WHERE OR_ID = 3");

        // With retain Y the user edits survive on all 7 rows while the changed OR_ID 3 locator is
        // still copied in; the following run with N keeps DATA_01 but puts SKIP_STEP back to N.
        run("Y");
        assertEquals("7", count("SCN_ID = 'SCN001'"));
        assertEquals("7", count("DATA_01 = 'kept' AND SKIP_STEP = 'Y'"));
        assertEquals("1", count("OR_ID = 3 AND LOCATOR = 'newLogin'"));

        run("N");
        assertEquals("7", count("SCN_ID = 'SCN001'"));
        assertEquals("7", count("DATA_01 = 'kept' AND SKIP_STEP = 'N'"));
    }

    @Test
    public void urlStepWithoutLocatorIsWrittenAndUpdated() throws Exception {
        // Step rows of type url must be written and then updated with a NULL locator, so the loop
        // runs twice: the first run inserts and the second matches existing rows.
        sql("UPDATE OBJECT_REPO SET LOCATOR = NULL WHERE OR_ID = 1");

        for (int run = 0; run < 2; run++) {
            String output = run("N");
            assertTrue(output, output.contains("SCENARIO STEP GENERATION COMPLETED SUCCESSFULLY"));
            assertEquals("7", count("SCN_ID = 'SCN001'"));
            assertEquals("1", count("OR_ID = 1 AND TYPE = 'url' AND LOCATOR IS NULL"));
        }
    }

    @Test
    public void reducedIterationDeletesTheHigherIterations() throws Exception {
        run("N");
        sql("UPDATE SCN_STEPS_AUTOMATION SET ITERATION_SEQUENCE = NULL WHERE ITERATION = 2 AND STEP_ID = '1'");
        // Dropping SearchItem to one iteration should delete its 2 second-iteration rows, leaving
        // 7 − 2 = 5.
        sql("UPDATE FUNC_SUBFUNC_MAP SET ITERATION = 1 WHERE SUBFUNC_NAME = 'SearchItem'");

        String output = run("N");

        assertTrue(output, output.contains("ITERATION is reduced in FUNC_SUBFUNC_MAP: 2 rows deleted."));
        assertEquals("0", count("ITERATION = 2"));
        assertEquals("5", count("SCN_ID = 'SCN001'"));
    }

    @Test
    public void removedSubFunctionDeletesItsRows() throws Exception {
        run("N");
        sql("DELETE FROM FUNC_SUBFUNC_MAP WHERE SUBFUNC_NAME = 'LaunchApp'");

        String output = run("N");

        assertTrue(output, output.contains("not available in FUNC_SUBFUNC_MAP: 3 rows deleted."));
        assertEquals("0", count("SUBFUNC_NAME = 'LaunchApp'"));
        // Removing LaunchApp's 3 rows leaves SearchItem's 4.
        assertEquals("4", count("SCN_ID = 'SCN001'"));
    }

    @Test
    public void missingDefinitionsAreNumberedUnderErrorMessages() throws Exception {
        // OR_ID 99 has no OBJECT_REPO row, so the step is still written with EMPTY type and
        // locator and OR_ID 0, which raises the total to 3 + 1 + 4 = 8.
        sql("INSERT INTO FUNC_STEPS VALUES ('SF01', 'LaunchApp', '4', 'Click Help', 99, 'LoginPage', 'Help', 'CLICK', 'N', 'N', 'N')");
        sql("INSERT INTO FUNC_SUBFUNC_MAP VALUES ('SCN001', 'Login', 1, 'SF09', 'NoSteps', 2, 1, 1, 'Y')");
        sql("INSERT INTO SCN_FUNC_BATCHING VALUES ('SCN001', 'F03', 'Logout', 3)");

        String output = run("N");

        assertTrue(output, output.contains("SCENARIO STEP GENERATION COMPLETED WITH ERROR.. PLEASE CHECK LOG"));
        assertTrue(output.contains("ERROR MESSAGES"));
        // Errors are expected to be numbered in the order they are met: the missing repo entry,
        // then the sub function with no steps, then the batched function with no definition.
        assertTrue(output.contains("1. OBJECT REPO missing --- | SCREEN_NAME: LoginPage | FIELDNAME: Help"));
        assertTrue(output.contains("2. STAGE 1.0: Login - No steps available for sub function: NoSteps"));
        assertTrue(output.contains("3. No Sub function definition for the scenario SCN001, Sub Function Logout"));
        assertEquals("1", count("STEP_ID = '4' AND TYPE = 'EMPTY' AND LOCATOR = 'EMPTY' AND OR_ID = 0"));
        assertEquals("8", count("SCN_ID = 'SCN001'"));
    }

    @Test
    public void unopenableDbpathEndsTheRunWithoutTouchingAnything() throws Exception {
        File missing = new File(folder.getRoot(), "missing.accdb");
        writeConfig(missing);

        String output = run("N");

        assertTrue(output, output.contains("DB Connection was unsuccessful"));
        assertFalse(output.contains("COMPLETED"));
        // Besides ending the run before any completion message, opening the bad path must not
        // create the database file.
        assertFalse(missing.exists());
    }
}
