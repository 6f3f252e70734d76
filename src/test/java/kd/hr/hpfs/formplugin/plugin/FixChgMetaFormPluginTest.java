package kd.hr.hpfs.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.host.ConsoleHost;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixChgMetaFormPluginTest {
    private static final String META_FILE = "datamodel/hr/1.5/main/hpfs/metadata/hpfs_person_ext.xml";

    @TempDir
    Path tmp;
    private final AbstractFormDataModel model = new AbstractFormDataModel() {};
    private final FixChgMetaFormPlugin plugin = new FixChgMetaFormPlugin();
    private final List<String> notes = new ArrayList<>();

    @BeforeEach
    void open() throws Exception {
        System.setProperty("env.type", "dev");
        ConsoleHost.load("stubs/data.xml");
        ConsoleHost.load("src/test/resources/forms.xml");
        plugin.setView(new FormView(model) {
            public void showSuccessNotification(String message) { notes.add("success " + message); }
            public void showErrorNotification(String message) { notes.add("error " + message); }
        });
        model.setValue("localgitdir", tmp + "/local");
        model.setValue("remotegitdomain", tmp + "/remote");
    }

    private void run(String... opKeys) {
        for (String opKey : opKeys) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(opKey, new OperationResult(true)));
        }
    }

    private String inheritPath(String formId) {
        String text = MetadataDao.getFormDeployFile(formId).get(0).getFileContent();
        return text.replaceAll("(?s).*InheritPath=\"([^\"]*)\".*", "$1");
    }

    private void addRow() {
        model.createNewEntryRow("entryentity");
        model.setValue("cloud", "hr", 0);
        model.setValue("app", "hpfs", 0);
    }

    private List<Object> column(String name) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("entryentity"); i++) {
            values.add(model.getValue(name, i));
        }
        return values;
    }

    @Test
    void operationsRunOnlyInDevAfterSuccess() {
        addRow();
        System.clearProperty("env.type");
        run("donothing_autofill");
        System.setProperty("env.type", "dev");
        plugin.afterDoOperation(new AfterDoOperationEventArgs("donothing_autofill", new OperationResult(false)));
        assertNull(model.getValue("remotegitpath", 0));
    }

    @Test
    void fixRedeploysStaleExtensionAndListsIt() {
        run("donothing_fix");
        assertEquals("20S9N+XAVPH7,0A,P1", inheritPath("E1"));
        assertEquals(List.of("hpfs_person_ext", "E1", "hr", "hpfs", tmp + "/remote/hr/hpfs.git",
                tmp + "/local/hr/hpfs/.git", "datamodel/hr/1.5/main/hpfs/metadata"),
                List.of("metanumber", "metaid", "cloud", "app", "remotegitpath", "localgitpath", "localmetapath")
                        .stream().map(name -> model.getValue(name, 0)).toList());
    }

    @Test
    void fixListsUpToDateFormsWithoutRedeployAndSkipsFormsOutsideFilter() {
        DeployFile upToDate = MetadataDao.getFormDeployFile("E2").get(0);
        DeployFile outside = MetadataDao.getFormDeployFile("O1").get(0);
        run("donothing_fix");
        assertSame(upToDate, MetadataDao.getFormDeployFile("E2").get(0));
        assertSame(outside, MetadataDao.getFormDeployFile("O1").get(0));
        assertFalse(column("metaid").contains("O1"));
    }

    @Test
    void fixWhenParentIsExtensionFixesParentFirstAndLeavesBaseForm() {
        DeployFile base = MetadataDao.getFormDeployFile("A2").get(0);
        run("donothing_fix");
        assertEquals(List.of("E1", "E2", "B3", "C4", "B3"), column("metaid"));
        assertEquals("20S9N+XAVPH7,0A,P1,A2,B3", inheritPath("C4"));
        assertSame(base, MetadataDao.getFormDeployFile("A2").get(0));
    }

    private File remote() throws Exception {
        File seed = tmp.resolve("seed").toFile();
        try (Git git = Git.init().setDirectory(seed).call()) {
            git.commit().setMessage("seed").call();
        }
        File remote = tmp.resolve("remote/hr/hpfs.git").toFile();
        Git.cloneRepository().setBare(true).setURI(seed.toURI().toString()).setDirectory(remote).call().close();
        addRow();
        model.setValue("metaid", "E1", 0);
        model.setValue("branch", "fix-meta", 0);
        return remote;
    }

    @Test
    void autofillFillsGitPaths() {
        addRow();
        run("donothing_autofill");
        assertEquals(tmp + "/remote/hr/hpfs.git", model.getValue("remotegitpath", 0));
        assertEquals(tmp + "/local/hr/hpfs/.git", model.getValue("localgitpath", 0));
        assertEquals("datamodel/hr/1.5/main/hpfs/metadata", model.getValue("localmetapath", 0));
    }

    @Test
    void cloneClonesRemote() throws Exception {
        remote();
        run("donothing_autofill", "donothing_clone");
        try (Git git = Git.open(tmp.resolve("local/hr/hpfs").toFile())) {
            assertEquals("seed", git.log().call().iterator().next().getFullMessage());
        }
    }

    @Test
    void cloneSkipsExistingClone() throws Exception {
        remote();
        Files.createDirectories(tmp.resolve("local/hr/hpfs/.git"));
        run("donothing_autofill", "donothing_clone");
        assertEquals(0, tmp.resolve("local/hr/hpfs/.git").toFile().list().length);
    }

    @Test
    void exportWritesMetadataOnBranch() throws Exception {
        remote();
        run("donothing_autofill", "donothing_clone", "donothing_export");
        Path local = tmp.resolve("local/hr/hpfs");
        assertEquals(MetadataDao.getFormDeployFile("E1").get(0).getFileContent(), Files.readString(local.resolve(META_FILE)));
        try (Git git = Git.open(local.toFile())) {
            assertEquals("fix-meta", git.getRepository().getBranch());
        }
    }

    @Test
    void exportWithoutLocalRepositoryFails() throws Exception {
        remote();
        run("donothing_autofill");
        assertThrows(KDBizException.class, () -> run("donothing_export"));
    }

    @Test
    void pushSendsBranchWithMetadata() throws Exception {
        File remote = remote();
        run("donothing_autofill", "donothing_clone", "donothing_export", "donothing_push");
        try (Repository repository = Git.open(remote).getRepository(); RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(repository.resolve("refs/heads/fix-meta"));
            assertEquals("Fix hpfs metadata", commit.getFullMessage());
            assertTrue(TreeWalk.forPath(repository, META_FILE, commit.getTree()) != null);
        }
    }

    @Test
    void pushBuildsOnRemoteBranchAndReportsRejection() throws Exception {
        File remote = remote();
        try (Git seed = Git.open(tmp.resolve("seed").toFile()); Repository repository = Git.open(remote).getRepository();
                RevWalk walk = new RevWalk(repository)) {
            seed.checkout().setCreateBranch(true).setName("fix-meta").call();
            seed.commit().setMessage("remote work").call();
            seed.push().setRemote(remote.toURI().toString()).setRefSpecs(new RefSpec("fix-meta")).call();
            run("donothing_autofill", "donothing_clone", "donothing_export", "donothing_push");
            RevCommit commit = walk.parseCommit(repository.resolve("refs/heads/fix-meta"));
            assertEquals("remote work", walk.parseCommit(commit.getParent(0)).getFullMessage());

            seed.commit().setMessage("later work").call();
            seed.push().setRemote(remote.toURI().toString()).setRefSpecs(new RefSpec("fix-meta")).setForce(true).call();
            run("donothing_push");
            assertEquals(List.of("success clone success", "success export success", "success push success",
                    "error refs/heads/fix-meta REJECTED_NONFASTFORWARD"), notes);
        }
    }
}
