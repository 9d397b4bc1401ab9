/*
 * Runs ExampleDaoGenerator in a separate JVM with this test's class path, then checks the User
 * entity and DAO sources it writes.
 */
package com.eltavel.admin.paizhi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DaoGeneratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void generatesUserAndUserDaoBesideTheEltavelAutoTree() throws Exception {
        // The run folder and EltavelAuto both sit in the temporary root, so the generator, working
        // in the run folder, finds the tree one level up.
        File javaGen = new File(tmp.getRoot(), "EltavelAuto/app/src/main/java-gen");
        assertTrue(javaGen.mkdirs());
        File runDir = tmp.newFolder("generator");
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ExampleDaoGenerator.class.getName())
                .directory(runDir).inheritIO().start();
        // Fails if the process is still running after 60 s; the exit value is read only once it
        // has ended.
        assertTrue(run.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, run.exitValue());

        String user = new String(Files.readAllBytes(new File(javaGen, "db/User.java").toPath()), "UTF-8");
        String dao = new String(Files.readAllBytes(new File(javaGen, "db/UserDao.java").toPath()), "UTF-8");
        // The userId property must map to the column name USER_ID in the DAO.
        assertTrue(user.contains("private String userId;"));
        assertTrue(dao.contains("\"USER_ID\""));
    }
}
