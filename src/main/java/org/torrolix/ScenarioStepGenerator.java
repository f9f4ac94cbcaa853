/*
 * Regenerates the SCN_STEPS_AUTOMATION rows for one scenario in an Access database opened through
 * UCanAccess, building them from the scenario's stages (SCN_FUNC_BATCHING), its active
 * sub-functions (FUNC_SUBFUNC_MAP) and each sub-function's steps (FUNC_STEPS joined to
 * OBJECT_REPO). main reads a scenario id and a Y/N retain flag, opens the shared static connection
 * through init_dbConnection, and walks each stage, then each RUNMODE 'Y' sub-function, then each
 * iteration, then each step. For every step it inserts a new row or updates the row it matches in
 * a snapshot of the existing rows. After that it lists and deletes rows whose iteration is above
 * the mapped count and rows whose sub-function is no longer mapped. Finally it prints and logs the
 * numbered error messages and the deletion summaries, then closes the connection and every tracked
 * statement and result set.
 */
package org.torrolix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ScenarioStepGenerator {
    /**
     * Shared connection that every query in main runs on; init_dbConnection must set it before
     * main creates any statement, and main closes it at the end of the run.
     */
    public static Connection conn = null;
    public static Properties prop;
    private static configReader configReader;
    static String[] sce_steps_arr = null;

    static String sce_step = "";
    static Logger log;

    static String SCN_ID = null;           //Scenario ID For which the steps needs to be generated
    /**
     * Only the exact string "Y" selects the update that keeps the skip and assert flags; any other
     * value, "N" included, overwrites them from FUNC_STEPS.
     */
    static String retainValues = null;           // Keep existing SKIP_STEP, SKIP_SS and HARD_ASSERT values while re-generating, Y/N
    
    /**
     * args[0] is the scenario id and args[1] the retain flag; the method declares SQLException
     * because the finally block closes the connection outside any try.
     */
    public static void main(String[] args) throws SQLException {
		log = Logger.getLogger(ScenarioStepGenerator.class.getName());

        // The log4j configuration is read from log4j.properties in the process working directory.
        String log4jConfigFile = System.getProperty("user.dir") + "/" + "log4j.properties";
        PropertyConfigurator.configure(log4jConfigFile);
		
		// Both arguments are required; with fewer than two, an ArrayIndexOutOfBoundsException ends
		// the run before any database work.
		SCN_ID = args[0];           
		retainValues = args[1];

        configReader = new configReader();
        // The returned properties must hold "dbpath", which init_dbConnection turns into the JDBC
        // URL.
        prop = configReader.init_prop();

        System.out.println("startup - creating DB connection");
        log.info("startup - creating DB connection");
        // The return value is ignored; main relies on the static conn field. If the connection
        // fails, conn stays null and the first createStatement call throws inside the try, so the
        // run goes straight to the outer catch.
        init_dbConnection(prop);		


		// Get the start timestamp
        Date currentDate = new Date();
        // Printed together with the end timestamp near the end of main, so the two bracket the
        // whole generation run.
        Timestamp timestampStart = new Timestamp(currentDate.getTime());
        System.out.println("Timestamp: " + timestampStart + "\n");
        log.info("Timestamp: " + timestampStart + "\n");
		
		Statement exe_bat_stmt = null;
        Statement sce_steps = null;
        Statement stmtExecutionDay = null;		
        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet rs_exeDay = null;
        ResultSet sce_func_bat_rs = null;
        ResultSet func_subfunc_map_rs = null;
        ResultSet func_steps_rs = null;
        ResultSet scr_data_rs = null;
        ResultSet or_data = null;
        ResultSet fun_master = null;
        ResultSet resultSet = null;
        
		
        String sequence = "";
        String subfunc_query_str = "";
        String fn_steps = "";
        String sce_id = "";
        String func_name = "";
        String subfunc_name = "";
        String scr_name = "";
        String fld_name = "";
        String func_id = "";
        String fn_name = "";
        String subfunc_id = "";
        String subfn_name = "";
        String step_id = "";
        String step_desc = "";
        String keyword = "";
        String type = "";
        String locator = "";
        String skip_step = "";
        String skip_ss = "";
        String skip_ha = "";

        String updateqry = "";
        String executionDay = "";
        
        // Held as a double because ITERATION is parsed with Double.parseDouble; the loop runs
        // while itr <= iterator, so 2.5 gives iterations 1 and 2, and 0 gives none.
        double iterator = 0;
        
        int fsubfCnt = 0;
        int fsteps = 0;

        String func_seq = "";
        String subfunc_seq = "";
        String itr_seq = "";
        
		// Numbered problem lines accumulate here across all stages; a non-empty value at the end
		// switches the completion message to the error form and prints this block.
		String errMessage ="";
		int errorMessageNumber = 1;

        PreparedStatement fnStmt = null;
        PreparedStatement orStmt = null;
        PreparedStatement insertStmt = null;
        PreparedStatement updateStmt = null;
        PreparedStatement sceStmt = null;
        PreparedStatement subfuncStmt = null;

        PreparedStatement mismatchItrStmt = null;
        ResultSet mismatchItr_rs = null;

        PreparedStatement delSubFuncStmt = null;
        ResultSet delSubFunc_rs = null;
        Statement stmt = null;        
        try {
            exe_bat_stmt = ScenarioStepGenerator.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            sce_steps = ScenarioStepGenerator.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmtExecutionDay = ScenarioStepGenerator.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Set log4j configuration file
            System.setProperty("log4j.configurationFile", "log4j.properties");
            System.setProperty("log4j.appender.FILE.File", "log.out");

            
            // Filled from the total_rows column of the stage query, so the stage loop knows how
            // many rows it can read.
            int rCnt = 0;
            String insertSQL = "INSERT INTO SCN_STEPS_AUTOMATION(SCN_ID, FUNC_ID, FUNC_NAME, SUBFUNC_ID, SUBFUNC_NAME, STEP_ID, STEP_DESCRIPTION, OR_ID, SCREEN_NAME, FIELD_NAME, KEYWORD, TYPE, LOCATOR, SKIP_STEP, SKIP_SS, HARD_ASSERT, DATA_01, DATA_02, ITERATION, FUNC_SEQUENCE, SUBFUNC_SEQUENCE, ITERATION_SEQUENCE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            String updateSQL;
            // The two statements differ only in whether SKIP_STEP, SKIP_SS and HARD_ASSERT are
            // overwritten, which shifts the WHERE parameters: with "Y" they start at index 13,
            // otherwise at 16, as bound further down.
            if (retainValues.equals("Y")) {
                updateSQL = "UPDATE SCN_STEPS_AUTOMATION SET FUNC_ID = ?, FUNC_NAME = ?, SUBFUNC_ID = ?, SUBFUNC_NAME = ?, STEP_ID = ?, STEP_DESCRIPTION = ?, OR_ID = ?, SCREEN_NAME = ?, FIELD_NAME = ?, KEYWORD = ?, TYPE = ?, LOCATOR = ? WHERE SCN_ID = ? AND SUBFUNC_NAME = ? AND STEP_ID = ? AND FUNC_SEQUENCE = ? AND SUBFUNC_SEQUENCE = ? AND ITERATION = ? AND (ITERATION_SEQUENCE = ? OR ITERATION_SEQUENCE IS NULL)";
            } else {
                // The WHERE accepts an ITERATION_SEQUENCE that is equal or NULL, so rows stored
                // without an iteration sequence still match and get updated.
                updateSQL = "UPDATE SCN_STEPS_AUTOMATION SET FUNC_ID = ?, FUNC_NAME = ?, SUBFUNC_ID = ?, SUBFUNC_NAME = ?, STEP_ID = ?, STEP_DESCRIPTION = ?, OR_ID = ?, SCREEN_NAME = ?, FIELD_NAME = ?, KEYWORD = ?, TYPE = ?, LOCATOR = ?, SKIP_STEP = ?, SKIP_SS = ?, HARD_ASSERT = ? WHERE SCN_ID = ? AND SUBFUNC_NAME = ? AND STEP_ID = ? AND FUNC_SEQUENCE = ? AND SUBFUNC_SEQUENCE = ? AND ITERATION = ? AND (ITERATION_SEQUENCE = ? OR ITERATION_SEQUENCE IS NULL)";
            }   
            
            // Initialize PreparedStatements once before the loop
            insertStmt = conn.prepareStatement(insertSQL);
            // Both statements are prepared once and rebound for every step; each bind overwrites
            // the previous step's values.
            updateStmt = conn.prepareStatement(updateSQL);

			// The total_rows subquery repeats the stage count on every row, so the count can be
			// read from any row. Both placeholders take the same scenario id.
			String sce_exe_lst = "select SCN_FUNC_BATCHING.*, (select count(*) from SCN_FUNC_BATCHING where SCN_ID = ?) as total_rows from SCN_FUNC_BATCHING where SCN_ID = ? ORDER BY SCN_ID, SEQUENCE";
            sceStmt = conn.prepareStatement(sce_exe_lst);
            sceStmt.setString(1, SCN_ID);
            sceStmt.setString(2, SCN_ID);
            rs = sceStmt.executeQuery();
            // The loop only walks to the end to read the count. sceStmt uses the default
            // forward-only cursor, so the query is run again on the next lines to start reading
            // stages from the first row.
            while (rs.next()) {
                rCnt = rs.getInt("total_rows");
            }

            System.out.println("TOTAL " + rCnt + " NO.OF STAGES FOR SCN ID : " + SCN_ID + "\n");
            log.info("TOTAL " + rCnt + " NO.OF STAGES FOR SCN ID : " + SCN_ID + "\n");
            rs = sceStmt.executeQuery();
            // Positions the cursor on the first stage; when rCnt is 0, the for loop below never
            // reads from rs.
            rs.next();
            
            // Snapshot of the scenario's rows taken once, before any writes. Rows inserted during
            // this run are not in it, so the insert-or-update decision always compares against the
            // state at start.
            updateqry = "SELECT * from SCN_STEPS_AUTOMATION WHERE SCN_ID = ? ORDER BY SCN_ID, FUNC_SEQUENCE, SUBFUNC_SEQUENCE, ITERATION";
            // Scroll-insensitive so the cursor can be rewound with beforeFirst for every step that
            // is compared.
            PreparedStatement stepsStmt = ScenarioStepGenerator.conn.prepareStatement(updateqry, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stepsStmt.setString(1, SCN_ID);
            rs1 = stepsStmt.executeQuery();
            
            // The stage cursor moves forward only at the end of each pass, and only while more
            // stages remain, so exactly rCnt rows are read.
            for (int i = 0; i < rCnt; i++ ) {
            	sce_step = "";

                sequence = rs.getString("SEQUENCE");

                System.out.println("STAGE " + sequence + ": " + rs.getString("FUNC_NAME"));
                log.info("STAGE " + rs.getString("SEQUENCE") + ": " + rs.getString("FUNC_NAME"));

                sce_id = rs.getString("SCN_ID");
                func_id = rs.getString("FUNC_ID");
                func_name = rs.getString("FUNC_NAME");
                fn_name = func_name;


                // Only RUNMODE 'Y' mappings are used. The count subquery applies the same three
                // filters, so total_rows equals the number of rows returned.
                subfunc_query_str = "select FUNC_SUBFUNC_MAP.*, (select count(*) from FUNC_SUBFUNC_MAP where RUNMODE = 'Y' and SCN_ID = ? and FUNC_NAME = ? and FUNC_SEQUENCE = ?) as total_rows from FUNC_SUBFUNC_MAP where RUNMODE = 'Y' and SCN_ID = ? and FUNC_NAME = ? and FUNC_SEQUENCE = ? ORDER BY SCN_ID, FUNC_SEQUENCE, SUBFUNC_SEQUENCE";
                // Closes the previous stage's statement, and with it that statement's result set,
                // before a new one is prepared.
                closeStatement(subfuncStmt);
                subfuncStmt = ScenarioStepGenerator.conn.prepareStatement(subfunc_query_str);
                subfuncStmt.setString(1, sce_id);
                subfuncStmt.setString(2, func_name);
                // FUNC_SEQUENCE is matched against the stage's SEQUENCE, so a function used at two
                // stages picks up only the sub-functions mapped to that stage.
                subfuncStmt.setString(3, sequence);
                subfuncStmt.setString(4, sce_id);
                subfuncStmt.setString(5, func_name);
                subfuncStmt.setString(6, sequence);
                func_subfunc_map_rs = subfuncStmt.executeQuery();                

                fsubfCnt = 0;
                while (func_subfunc_map_rs.next()) {
                    fsubfCnt = func_subfunc_map_rs.getInt("total_rows");
                }

                // Re-executed for the same reason as the stage query: the counting loop used up
                // the forward-only cursor.
                func_subfunc_map_rs = subfuncStmt.executeQuery();
                
                // A stage with no active sub-function produces a numbered error and writes no
                // rows.
                if (fsubfCnt > 0 ) {
                    for (int j=0; j < fsubfCnt; j++) {
                        func_subfunc_map_rs.next();

                        subfunc_name = func_subfunc_map_rs.getString("SUBFUNC_NAME");
                        subfunc_id = func_subfunc_map_rs.getString("SUBFUNC_ID");
                        subfn_name = subfunc_name;   
                        
                        func_seq = func_subfunc_map_rs.getString("FUNC_SEQUENCE");
                        subfunc_seq = func_subfunc_map_rs.getString("SUBFUNC_SEQUENCE");
                        // A null or non-numeric ITERATION throws here and ends the whole run in
                        // the outer catch.
                        iterator = Double.parseDouble(func_subfunc_map_rs.getString("ITERATION"));
                        itr_seq = func_subfunc_map_rs.getString("ITERATION_SEQUENCE");

                        
                        // The LEFT JOIN keeps steps that have no repository entry; their TYPE,
                        // LOCATOR and OR_ID come back null and are handled by the check further
                        // down. total_rows counts every FUNC_STEPS row with that sub-function
                        // name. There is no ORDER BY, so steps come in the order the database
                        // returns them.
                        fn_steps = "SELECT FS.SUBFUNC_ID, FS.SUBFUNC_NAME, FS.STEP_ID, FS.STEP_DESCRIPTION, ORP.OR_ID, FS.SCREEN_NAME, FS.FIELD_NAME, FS.KEYWORD, ORP.TYPE, ORP.LOCATOR, FS.SKIP_STEP, FS.SKIP_SS, FS.HARD_ASSERT, (select count(*) from FUNC_STEPS FS2 where FS2.SUBFUNC_NAME = FS.SUBFUNC_NAME) as total_rows FROM FUNC_STEPS FS LEFT JOIN OBJECT_REPO ORP ON FS.OR_ID = ORP.OR_ID WHERE FS.SUBFUNC_NAME = ?";
                        
                        closeStatement(fnStmt);
                        fnStmt = ScenarioStepGenerator.conn.prepareStatement(fn_steps);
                        fnStmt.setString(1, subfn_name);
                       
						// Built once per sub-function and reused for every iteration, so the step
						// query runs once rather than once per iteration.
						ArrayList<StepData> stepDataList = new ArrayList<>();

                        func_steps_rs = fnStmt.executeQuery();

                        // The if/do-while shape separates the empty case. With no steps, an error
                        // is recorded and the empty list makes the iteration loop write nothing.
                        if (func_steps_rs.next()) {
							do  {
                                // fsteps is used only in the per-step log line.
                                fsteps = func_steps_rs.getInt("total_rows");
								StepData stepData = new StepData();

                                stepData.subfunc_name = func_steps_rs.getString("SUBFUNC_NAME");
                                stepData.stepId = func_steps_rs.getString("STEP_ID");
                                stepData.stepDesc = func_steps_rs.getString("STEP_DESCRIPTION");
                                stepData.orId = func_steps_rs.getString("OR_ID");
                                stepData.scrName = func_steps_rs.getString("SCREEN_NAME");
                                stepData.fldName = func_steps_rs.getString("FIELD_NAME");
                                stepData.skipStep = func_steps_rs.getString("SKIP_STEP");
                                stepData.skipSS = func_steps_rs.getString("SKIP_SS");
                                stepData.skipHA = func_steps_rs.getString("HARD_ASSERT");
                                stepData.keyword = func_steps_rs.getString("KEYWORD");
                                stepData.type = func_steps_rs.getString("TYPE");
                                stepData.locator = func_steps_rs.getString("LOCATOR");

                                stepDataList.add(stepData);
							} while (func_steps_rs.next());
                        } else {
                            // steps not available for sub function
							errMessage += "\r\n" + errorMessageNumber + ". STAGE " + sequence + ": " + func_name +" - No steps available for sub function: " + subfn_name;
							errorMessageNumber++;
                        }
                        // Writes one row per step for each iteration number from 1 up to
                        // ITERATION. For example, ITERATION 3 with four steps gives twelve inserts
                        // or updates.
                        for (int itr = 1; itr <= iterator; itr++) {
                        	boolean updateFlag = false;
                            for (StepData stepData : stepDataList) {
								step_id = stepData.stepId;
								step_desc = stepData.stepDesc;
								String or_id = stepData.orId;
								scr_name = stepData.scrName;
								fld_name = stepData.fldName;
								skip_step = stepData.skipStep;
								skip_ss = stepData.skipSS;
								skip_ha = stepData.skipHA;
								keyword = stepData.keyword;
								type = stepData.type;
								locator = stepData.locator;
								// The sub-function name is taken from the step row, which equals
								// the name the step query filtered on.
								subfn_name = stepData.subfunc_name;

								// A step is accepted when TYPE, LOCATOR and OR_ID are all present,
								// or when TYPE is "url". Otherwise an error is logged and the row
								// is still written, with the placeholders "EMPTY" and OR_ID "0" so
								// that Integer.parseInt below succeeds.
								if ((type != null && locator != null && or_id != null) || "url".equals(type)) {
									//acceptable type and locator
								} else {
                                	errMessage += "\r\n" + errorMessageNumber + ". OBJECT REPO missing --- | SCREEN_NAME: " + scr_name + " | FIELDNAME: " + fld_name;
                                    errorMessageNumber++;
                                    type = "EMPTY";
                                    locator = "EMPTY";
                                    or_id = "0";
                                }
                              
                                updateFlag = false;
                                // Rewinds the snapshot so every step is compared against all
                                // existing rows.
                                rs1.beforeFirst();
                                while (rs1.next()) {
                                    String subfunc_name1 = rs1.getString("SUBFUNC_NAME");
                                    String step_id1 = rs1.getString("STEP_ID");
                                    String step_desc1 = rs1.getString("STEP_DESCRIPTION");
                                    String scr_name1 = rs1.getString("SCREEN_NAME");
                                    String fld_name1 = rs1.getString("FIELD_NAME");
                                    String itr1 = rs1.getString("ITERATION");
                                    String itr_seq1 = rs1.getString("ITERATION_SEQUENCE");
                                    String func_seq1 = rs1.getString("FUNC_SEQUENCE");
                                    String subfunc_seq1 = rs1.getString("SUBFUNC_SEQUENCE");
                                    // A row matches only if the name, step id, description, screen
                                    // and field are equal (the last three compared null-safely),
                                    // the stored ITERATION equals itr numerically ("2" parses to
                                    // 2.0, which equals 2), both sequences are equal as strings,
                                    // and the stored iteration sequence is null or equal. A
                                    // changed description, screen or field therefore finds no
                                    // match, and the step is inserted as a new row.
                                    if (subfunc_name1.equals(subfn_name) && step_id1.equals(step_id) && Objects.equals(step_desc1, step_desc) && Objects.equals(scr_name1, scr_name) && Objects.equals(fld_name1, fld_name) && Double.parseDouble(itr1) == itr && func_seq1.equals(func_seq) && subfunc_seq1.equals(subfunc_seq) && (itr_seq1 == null || itr_seq1.equals(itr_seq)) ) {
                                        updateFlag = true;
                                        break;                                        
                                    }
                                }

								if (!updateFlag) {
                                    // Single quotes in the locator are stored as double quotes, on
                                    // both the insert path and the update path.
                                    if (locator != null) locator = locator.replace("'", "\"");

                                    insertStmt.setString(1, sce_id);
                                    insertStmt.setString(2, func_id);
                                    insertStmt.setString(3, fn_name);
                                    insertStmt.setString(4, subfunc_id);
                                    insertStmt.setString(5, subfn_name);
                                    insertStmt.setString(6, step_id);
                                    insertStmt.setString(7, step_desc);
                                    // A non-numeric OR_ID throws NumberFormatException and ends
                                    // the run.
                                    insertStmt.setInt(8, Integer.parseInt(or_id));
                                    insertStmt.setString(9, scr_name);
                                    insertStmt.setString(10, fld_name);
                                    insertStmt.setString(11, keyword);
                                    insertStmt.setString(12, type);
                                    insertStmt.setString(13, locator);
                                    insertStmt.setString(14, skip_step);
                                    insertStmt.setString(15, skip_ss);
                                    insertStmt.setString(16, skip_ha);
                                    // DATA_01 and DATA_02 are set to "EMPTY" only on insert. The
                                    // update never touches them, so data already entered survives
                                    // regeneration.
                                    insertStmt.setString(17, "EMPTY");
                                    insertStmt.setString(18, "EMPTY");
                                    // The iteration is stored as the loop counter, and the
                                    // sequences are stored as doubles parsed from their string
                                    // form.
                                    insertStmt.setInt(19, itr);
                                    insertStmt.setDouble(20, Double.parseDouble(func_seq));
                                    insertStmt.setDouble(21, Double.parseDouble(subfunc_seq));
                                    insertStmt.setString(22, itr_seq);

                                    // Accumulate the insertion
                                    insertStmt.addBatch();

                                    // Execute batch inserts
                                    insertStmt.executeBatch();
                                } else {
                                    if (locator != null) locator = locator.replace("'", "\"");

                                    updateStmt.setString(1, func_id);
                                    updateStmt.setString(2, fn_name);
                                    updateStmt.setString(3, subfunc_id);
                                    updateStmt.setString(4, subfn_name);
                                    updateStmt.setString(5, step_id);
                                    updateStmt.setString(6, step_desc);
                                    updateStmt.setInt(7, Integer.parseInt(or_id));
                                    updateStmt.setString(8, scr_name);
                                    updateStmt.setString(9, fld_name);
                                    updateStmt.setString(10, keyword);
                                    updateStmt.setString(11, type);
                                    updateStmt.setString(12, locator);

                                    // With "Y", the key values go to indexes 13–19 and the stored
                                    // skip and assert flags stay unchanged. Otherwise the flags
                                    // from FUNC_STEPS take 13–15 and the key values 16–22.
                                    if (retainValues.equals("Y")) {
                                        updateStmt.setString(13, sce_id);
                                        updateStmt.setString(14, subfn_name);
                                        updateStmt.setString(15, step_id);
                                        updateStmt.setDouble(16, Double.parseDouble(func_seq));
                                        updateStmt.setDouble(17, Double.parseDouble(subfunc_seq));
                                        updateStmt.setInt(18, itr);
                                        updateStmt.setString(19, itr_seq);
                                    } else {
                                        updateStmt.setString(13, skip_step);
                                        updateStmt.setString(14, skip_ss);
                                        updateStmt.setString(15, skip_ha);
                                        
                                        updateStmt.setString(16, sce_id);
                                        updateStmt.setString(17, subfn_name);
                                        updateStmt.setString(18, step_id);
                                        updateStmt.setDouble(19, Double.parseDouble(func_seq));
                                        updateStmt.setDouble(20, Double.parseDouble(subfunc_seq));
                                        updateStmt.setInt(21, itr);
                                        updateStmt.setString(22, itr_seq);
                                    }

                                    // Accumulate the update
                                    updateStmt.addBatch();

                                    // Execute batch update
                                    updateStmt.executeBatch();
                                }

								// Logged once per step and iteration, with the insert-or-update
								// outcome and the identifying values.
								log.info("Update Flag: " + updateFlag + "|| func_seq=" + func_seq + "|| " + "subfunc_seq=" + subfunc_seq + "|| itr=" + itr + " || " + fn_name + "|| " + fsteps + " || " + step_id + " || " + step_desc + " || " + scr_name);
							}
                        }
                    }

                } else {
					// Reached when fsubfCnt is 0 for the stage.
					errMessage += "\r\n" + errorMessageNumber + ". No Sub function definition for the scenario " + sce_id + ", Sub Function " + func_name;
					errorMessageNumber++;
                }

                
                
                // Advances only while another stage remains, so the cursor is never moved past the
                // last row.
                if ( i + 1 < rCnt ) {
                    rs.next();
                }
            }

			// Delete the records from SCN_STEPS when ITERATION is reduced in FUNC_SUBFUNC_MAP table
			String qryMismatchItr = "SELECT SSA.* FROM SCN_STEPS_AUTOMATION SSA WHERE SSA.ITERATION > (" +
									"SELECT FSM.ITERATION " +
									"FROM FUNC_SUBFUNC_MAP FSM " +
									"WHERE SSA.SCN_ID = FSM.SCN_ID " +
									"AND SSA.SUBFUNC_NAME = FSM.SUBFUNC_NAME " +
									"AND SSA.FUNC_SEQUENCE = FSM.FUNC_SEQUENCE " +
									"AND SSA.SUBFUNC_SEQUENCE = FSM.SUBFUNC_SEQUENCE " +
									"AND (SSA.ITERATION_SEQUENCE = FSM.ITERATION_SEQUENCE OR SSA.ITERATION_SEQUENCE IS NULL)) " +
									"AND SSA.SCN_ID = ?";

            // This is a minimum field width: %-10s pads shorter values and never truncates longer
            // ones.
            int columnWidth = 10; // Adjust as needed
			StringBuilder mismatchItrMsg = new StringBuilder();
            StringBuilder delSubFuncMsg = new StringBuilder();
							
			// Lists the rows before deleting them. The SELECT uses the same condition as the
			// DELETE below, so the report shows what will be removed. If no mapping row matches,
			// the subquery yields no value and the comparison is not true, so such rows are left
			// to the sub-function cleanup.
			mismatchItrStmt = ScenarioStepGenerator.conn.prepareStatement(qryMismatchItr);
			mismatchItrStmt.setString(1, SCN_ID);
			mismatchItr_rs = mismatchItrStmt.executeQuery();

			// Row numbers in the report start at 1 and use a two-character field.
			int delItr = 1;
			while (mismatchItr_rs.next()) {
				fn_name = mismatchItr_rs.getString("FUNC_NAME");
				subfn_name = mismatchItr_rs.getString("SUBFUNC_NAME");
				step_id = mismatchItr_rs.getString("STEP_ID");
				func_seq = mismatchItr_rs.getString("FUNC_SEQUENCE");
				subfunc_seq = mismatchItr_rs.getString("SUBFUNC_SEQUENCE");
				String itr = mismatchItr_rs.getString("ITERATION");
				String itr_sequence = mismatchItr_rs.getString("ITERATION_SEQUENCE");

				// Format message as a table-like structure
				String formattedRow = String.format(
					"%2d : %-" + columnWidth + "s | %-" + columnWidth + "s | %-" + columnWidth + "s | %-" + columnWidth + "s | %-" + columnWidth + "s | %-" + columnWidth + "s | %-" + columnWidth + "s",
					delItr, "FUNC_NAME = " + fn_name, "SUBFUNC_NAME = " + subfn_name, "STEP_ID = " + step_id,
					"FUNC_SEQUENCE = " + func_seq, "SUBFUNC_SEQUENCE = " + subfunc_seq,
					"ITERATION = " + itr, "ITERATION_SEQUENCE = " + itr_sequence
				);

				// Each listed row adds one line to the iteration report, which is printed now and
				// again in the final summary.
				mismatchItrMsg.append(formattedRow).append("\n");

            	delItr++;
			}

			// Print the formatted output
			System.out.println(mismatchItrMsg.toString());

			// Same predicate as the listing query above; only the operation differs.
			String qryDelmismatchItr = "DELETE FROM SCN_STEPS_AUTOMATION SSA WHERE SSA.ITERATION > ( " +
                "    SELECT FSM.ITERATION " +
                "    FROM FUNC_SUBFUNC_MAP FSM " +
                "    WHERE SSA.SCN_ID = FSM.SCN_ID " +
                "    AND SSA.SUBFUNC_NAME = FSM.SUBFUNC_NAME " +
                "    AND SSA.FUNC_SEQUENCE = FSM.FUNC_SEQUENCE " +
                "    AND SSA.SUBFUNC_SEQUENCE = FSM.SUBFUNC_SEQUENCE " +
                "    AND (SSA.ITERATION_SEQUENCE = FSM.ITERATION_SEQUENCE OR SSA.ITERATION_SEQUENCE IS NULL) " +
                ") AND SSA.SCN_ID = ?";

				PreparedStatement mismatchItrStmt1 = null;

				try {
				    mismatchItrStmt1 = ScenarioStepGenerator.conn.prepareStatement(qryDelmismatchItr);
				    mismatchItrStmt1.setString(1, SCN_ID);

				    int rowsAffected = mismatchItrStmt1.executeUpdate();
				    
				    // The literal "No rows deleted" is what the final summary searches for to
				    // decide whether to print this report, so the wording must stay in step with
				    // that check.
				    if (rowsAffected > 0) {
                        String str = "Above Sub Function(s) records deleted from SCN_STEPS as ITERATION is reduced in FUNC_SUBFUNC_MAP: " + rowsAffected + " rows deleted.";
                        mismatchItrMsg.append("\n\n").append(str).append("\n");
				    } else {
                        String str = "ITERATION - Deleted Sub Function : No rows deleted.";
                        mismatchItrMsg.append("\n").append(str).append("\n");
				    }

				} catch (Exception e) {
		            log.error("DelmismatchItr - Error: " + e.getMessage(), e);
		            e.printStackTrace();
		            try {
		                // The error is logged, a rollback is attempted, and the run carries on to
		                // the sub-function cleanup.
		                ScenarioStepGenerator.conn.rollback();
		            } catch (Exception ex) {
		                log.error("DelmismatchItr - Error: " + ex.getMessage(), ex);
		                ex.printStackTrace();
		            }
				} finally {
		            closeStatement(mismatchItrStmt1);
		        }

            // Delete the SUBFUNC_NAME from SCN_STEPS which are deleted in FUNC_SUBFUNC_MAP table
            String selectqryDeletedSubFunc = "SELECT SSA.* FROM SCN_STEPS_AUTOMATION SSA LEFT JOIN FUNC_SUBFUNC_MAP FSM ON SSA.SUBFUNC_NAME = FSM.SUBFUNC_NAME AND SSA.SCN_ID = FSM.SCN_ID WHERE FSM.SUBFUNC_NAME IS NULL AND SSA.SCN_ID = ?";
			
			// The row counter restarts at 1 for the second report.
			delItr = 1;
			delSubFuncStmt = ScenarioStepGenerator.conn.prepareStatement(selectqryDeletedSubFunc);
			delSubFuncStmt.setString(1, SCN_ID);
            delSubFunc_rs = delSubFuncStmt.executeQuery();
            
			while (delSubFunc_rs.next()) {
				fn_name = delSubFunc_rs.getString("FUNC_NAME");
				subfn_name = delSubFunc_rs.getString("SUBFUNC_NAME");
				step_id = delSubFunc_rs.getString("STEP_ID");
				func_seq = delSubFunc_rs.getString("FUNC_SEQUENCE");
				subfunc_seq = delSubFunc_rs.getString("SUBFUNC_SEQUENCE");
				String itr = delSubFunc_rs.getString("ITERATION");

				// Format message as a table-like structure
				String formattedRow = String.format(
					"%2d : %-" + columnWidth + "s | %-" + columnWidth + "s | %-" + columnWidth + "s | %-" + columnWidth + "s | %-" + columnWidth + "s | %-" + columnWidth + "s",
					delItr, "FUNC_NAME = " + fn_name, "SUBFUNC_NAME = " + subfn_name, "STEP_ID = " + step_id,
					"FUNC_SEQUENCE = " + func_seq, "SUBFUNC_SEQUENCE = " + subfunc_seq, "ITERATION = " + itr
				);

				delSubFuncMsg.append(formattedRow).append("\n");

            	delItr++;
			}

			// Deletes the scenario's rows whose sub-function name is not among the names mapped
			// for that scenario in FUNC_SUBFUNC_MAP.
			String qryDeletedSubFunc = "DELETE FROM SCN_STEPS_AUTOMATION SSA" +
                " WHERE SSA.SCN_ID = ? AND SSA.SUBFUNC_NAME NOT IN (" +
                "    SELECT DISTINCT FSM.SUBFUNC_NAME " +
                "    FROM FUNC_SUBFUNC_MAP FSM " +
				"    WHERE SSA.SCN_ID = FSM.SCN_ID" +
                ")";

				PreparedStatement delSubFuncStmt1 = null;

				try {
				    delSubFuncStmt1 = ScenarioStepGenerator.conn.prepareStatement(qryDeletedSubFunc);
				    delSubFuncStmt1.setString(1, SCN_ID);

				    int rowsAffected = delSubFuncStmt1.executeUpdate();
				    
				    // As with the iteration report, the "No rows deleted" text controls whether
				    // this report is printed at the end.
				    if (rowsAffected > 0) {
                        String str = "Above Sub Function(s) records deleted from SCN_STEPS as same is not available in FUNC_SUBFUNC_MAP: " + rowsAffected + " rows deleted.";
						delSubFuncMsg.append("\n\n").append(str).append("\n");
				    } else {
                        String str = "Deleted Sub Function: No rows deleted.";
						delSubFuncMsg.append("\n").append(str).append("\n");
				    }

				} catch (Exception e) {
		            log.error("delSubFuncStmt - Error: " + e.getMessage(), e);
		            e.printStackTrace();
		            try {
		                ScenarioStepGenerator.conn.rollback();
		            } catch (Exception ex) {
		                log.error("delSubFuncStmt - Error: " + ex.getMessage(), ex);
		                ex.printStackTrace();
		            }
				} finally {
		            closeStatement(delSubFuncStmt1);
		        }

            // Final END operation
            Date currentDateEnd = new Date();
            Timestamp timestampEnd = new Timestamp(currentDateEnd.getTime());
			// Only messages collected during the stage loop count as errors; failures in the two
			// cleanups are logged but leave this false.
			boolean hasError = !errMessage.isEmpty();

            System.out.println("Timestamp: " + timestampEnd + "\n");
            log.info("Timestamp: " + timestampEnd + "\n");

			String completionMessage =  hasError ? "WITH ERROR.. PLEASE CHECK LOG" : "SUCCESSFULLY";

			System.out.println("SCENARIO STEP GENERATION COMPLETED " + completionMessage);
            log.info("SCENARIO STEP GENERATION COMPLETED " + completionMessage);

			// Display attention messages if error
			if (hasError) {
				System.out.println("\n===============================================");
				System.out.println("                ERROR MESSAGES                   ");
				System.out.println("===============================================");
				System.out.println(errMessage);

				log.info("\n===============================================");
				log.info("                ERROR MESSAGES                   ");
				log.info("===============================================");
				log.error(errMessage);
			}

            // The section prints when the report lacks "No rows deleted". That covers the case
            // where rows were deleted and also the case where the delete threw, in which the
            // listing is printed without a count line.
            if (!mismatchItrMsg.toString().contains("No rows deleted")) {
                System.out.println("\n=====================================================================================");
                System.out.println(" Delete the records from SCN_STEPS when ITERATION is reduced in FUNC_SUBFUNC_MAP table ");
                System.out.println("=====================================================================================");
                System.out.println(mismatchItrMsg.toString());

                log.info("\n=====================================================================================");
                log.info(" Delete the records from SCN_STEPS when ITERATION is reduced in FUNC_SUBFUNC_MAP table ");
                log.info("=====================================================================================");
                log.info(mismatchItrMsg.toString());					
            }    
            
            if (!delSubFuncMsg.toString().contains("No rows deleted")) {
                System.out.println("\n===================================================================================");
                System.out.println(" SUBFUNC_NAME is deleted from FUNC_SUBFUNC_MAP table but present in SCN_STEPS table ");
                System.out.println("===================================================================================");                    
                System.out.println(delSubFuncMsg.toString());

                log.info("\n===================================================================================");
                log.info(" SUBFUNC_NAME is deleted from FUNC_SUBFUNC_MAP table but present in SCN_STEPS table ");
                log.info("===================================================================================");
                log.info(delSubFuncMsg.toString());                    
            }
			
			// Closed here and again in finally. JDBC treats closing an already closed Connection
			// as a no-op.
			conn.close();

        } catch (Exception e) {
            // Any exception in the stage loop or the cleanup queries skips the rest of the run,
            // including the remaining cleanup and the summary output, and is only logged.
            log.error("Main - Error: " + e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.close();
            }

            // Close PreparedStatements
            closeStatement(fnStmt);
            closeStatement(orStmt);
            closeStatement(insertStmt);
            closeStatement(updateStmt);
            closeStatement(sceStmt);
            closeStatement(subfuncStmt);
            closeStatement(mismatchItrStmt);
            closeStatement(stmt);              

            // Close ResultSet
            closeResultSet(rs);
            closeResultSet(rs1);
            closeResultSet(sce_func_bat_rs);
            closeResultSet(func_subfunc_map_rs);
            closeResultSet(func_steps_rs);
            closeResultSet(scr_data_rs);
            closeResultSet(or_data);
            closeResultSet(fun_master);
            closeResultSet(resultSet);
            closeResultSet(mismatchItr_rs);
        }
    }

    // Define a class to represent the data for each step
    public static class StepData {
        public String subfunc_name;
        private String orId;
        private String locator;
        private String type;
        private String stepId;
        private String stepDesc;
        private String scrName;
        private String fldName;
        private String skipStep;
        private String skipSS;
        private String skipHA;
        private String keyword;

    }

    // Helper method to close ResultSet
    private static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            log.error("closeResultSet - Error: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    // Helper method to close Statement
    private static void closeStatement(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            log.error("closeStatement - Error: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a UCanAccess JDBC URL from the "dbpath" property and stores the connection in the
     * static conn field. On SQLException it prints and logs the error and returns conn unchanged,
     * which is null on the first call.
     */
    public static Connection init_dbConnection(Properties prop) {
        try {
            String msAccDB = prop.getProperty("dbpath");
            String dbURL = "jdbc:ucanaccess://" + msAccDB;
            conn = DriverManager.getConnection(dbURL);

        } catch (SQLException e) {
            System.err.println("DB Connection was unsuccessful");
            log.error("init_dbConnection - Error: " + e.getMessage(), e);
            e.printStackTrace();

        }
        return conn;
    }

}
