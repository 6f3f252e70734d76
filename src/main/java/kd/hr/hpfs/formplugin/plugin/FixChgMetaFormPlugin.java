/*
 * Repairs the inherit paths of form metadata and moves the repaired metadata through local git
 * working copies, driven by button operations on a form whose "entryentity" grid holds rows
 * describing forms. The fix operation walks each matching form up to its parent, rewrites and
 * redeploys the child's path, and appends a grid row with the cloud, app and git paths. Autofill
 * recomputes those paths for rows already in the grid. Clone, export and push then read the rows:
 * clone fills in missing working copies, export checks out each row's branch and writes the form
 * metadata into it, and push commits and pushes that metadata folder. The git operations need the
 * path columns filled first, and header fields supply the git domain, local root directory and
 * account.
 */
package kd.hr.hpfs.formplugin.plugin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class FixChgMetaFormPlugin extends HRDataBaseEdit implements ItemClickListener {
    private static final Log LOGGER = LogFactory.getLog(FixChgMetaFormPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Every operation is ignored unless the JVM system property env.type is exactly "dev";
        // otherwise only a log entry is written and the user sees no message.
        if (!"dev".equals(System.getProperty("env.type"))) {
            LOGGER.error("This feature can be only used in dev envirnment");
            return;
        }
        if(!afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Unlisted keys fall to the default branch and do nothing; each case reads the grid as it
        // currently stands.
        switch(opKey){
            case "donothing_fix":
                executeFixMeta();
                break;
            case "donothing_autofill":
                autoFill();
                break;
            case "donothing_clone":
                // Clone errors stop at the first failing row and are shown as a notification, so
                // later rows are not cloned and no success message appears.
                try {
                    cloneGitProject();
                } catch (IOException | GitAPIException e) {
                    LOGGER.error("", e);
                    getView().showErrorNotification(e.getMessage());
                }
                break;
            case "donothing_export":
                exportToLocal();
                break;
            case "donothing_push":
                commitAndPushGit();
                break;
            default:
                break;
        }
    }

    private void exportToLocal(){
        // Export stops at the first row whose checkout fails, because the KDBizException leaves
        // the loop; rows before it have already been exported.
        int rowAmout = getModel().getEntryRowCount("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        for (int i = 0; i < rowAmout; i++) {
            // The root directory comes from the header field, not the row, so every row uses the
            // same root.
            String localgitdir = (String)model.getValue("localgitdir");
            String cloud = (String)model.getValue("cloud",i);
            String app = (String)model.getValue("app",i);
            String metaId = (String)model.getValue("metaid",i);
            String branch = (String)model.getValue("branch",i);
            String localgitpath = (String)model.getValue("localgitpath",i);

            File localGitFile = this.getLocalGitFile(localgitpath);

            try (
                    Repository repository = new FileRepositoryBuilder().setGitDir(localGitFile).
                            readEnvironment().
                            findGitDir().
                            build();
                    Git git = new Git(repository)
            ) {
                // The working copy is switched to the row's branch before exporting so the written
                // files land on that branch.
                this.checkoutBranch(branch, git);
            } catch (IOException | GitAPIException e) {
                LOGGER.error("", e);
                throw new KDBizException(e.getMessage());
            }

            // With root "/work", cloud "hr" and app "hpfs" this gives
            // "/work/hr/hpfs/datamodel/hr/1.5/main/hpfs/", which ends at the app folder rather
            // than the "metadata" folder that push stages.
            String localmetapath = this.combinebAbsoluteLocalmetapath(localgitdir,cloud,app);

            DevportalUtil.expFormMetadata(metaId, localmetapath, "EXPORT_PAGE");
        }
        getView().showSuccessNotification("export success");
    }

    /**
     * Rebuilds the path from the directory part and the file-name part that FilenameUtils splits
     * off, so "/work/hr/hpfs/.git" stays "/work/hr/hpfs/.git" and a path with a trailing separator
     * keeps an empty name.
     */
    private File getLocalGitFile(String localgitpath) {
        return new File(FilenameUtils.getFullPath(localgitpath) + FilenameUtils.getName(localgitpath));
    }

    /**
     * Recomputes the remote git path, local git path and relative metadata path of every grid row
     * from its cloud and app columns and the header's git domain and root; other columns are left
     * as they are.
     */
    private void autoFill(){
        int rowAmout = getModel().getEntryRowCount("entryentity");
        String remotegitdomain = this.getModelValStr("remotegitdomain");
        String localgitdir = getModelValStr("localgitdir");

        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // The values are set between beginInit and endInit, and the grid is refreshed afterwards
        // so the new values show.
        model.beginInit();

        for (int i = 0; i < rowAmout; i++) {
            String cloudNumber = (String)model.getValue("cloud",i);
            String bizappNumber = (String)model.getValue("app",i);
            String dotGitRelPath = this.combineDotGitRelPath(cloudNumber, bizappNumber);
            // With domain "D", cloud "hr" and app "hpfs" the remote path is "D/hr/hpfs.git", so
            // the domain is expected without a trailing slash.
            String remotegitpath = remotegitdomain + dotGitRelPath;
            String localgitpath = combineLocalgitpath(cloudNumber, bizappNumber, localgitdir);
            String localmetapath = combineRelLocalmetapath(cloudNumber, bizappNumber);

            model.setValue("remotegitpath",remotegitpath,i);
            model.setValue("localgitpath",localgitpath,i);
            model.setValue("localmetapath",localmetapath,i);
        }

        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * The path is relative to the working-copy root; for example, cloud "hr" and app "hpfs" give
     * "datamodel/hr/1.5/main/hpfs/metadata".
     */
    private String combineRelLocalmetapath(String cloudNumber, String bizappNumber) {
        return "datamodel/" + cloudNumber + "/1.5/main/" + bizappNumber + "/metadata";
    }

    private String combinebAbsoluteLocalmetapath(String localgitdir, String cloudNumber, String bizappNumber) {
        return localgitdir + "/" + cloudNumber + "/" + bizappNumber + "/" + "datamodel/" + cloudNumber + "/1.5/main/" + bizappNumber + "/";
    }

    private String combineDotGitRelPath(String cloudNumber, String bizappNumber) {
        return "/" + cloudNumber + "/" + bizappNumber + ".git";
    }

    /**
     * For each row whose local .git path does not exist, clones the row's remote into the folder
     * holding that .git with the header account; rows with an existing .git are skipped, so
     * repeating the operation only clones rows still missing.
     */
    private void cloneGitProject() throws IOException, GitAPIException {
        int rowAmout = getModel().getEntryRowCount("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        for (int i = 0; i < rowAmout; i++) {
            String remotegitpath = (String)model.getValue("remotegitpath",i);
            String localgitpath = (String)model.getValue("localgitpath",i);

            File localgit = this.getLocalGitFile(localgitpath);

            if(!localgit.exists()){
                // Cuts the path at the first ".git", so "/work/hr/hpfs/.git" becomes
                // "/work/hr/hpfs/", the working-copy folder the clone is written into.
                localgitpath = localgitpath.substring(0,localgitpath.indexOf(".git"));

                File localgitdir = this.getLocalGitFile(localgitpath);

                if(!localgitdir.exists()){
                    // The folder is created up front, including missing parents, before JGit
                    // clones into it.
                    localgitdir.mkdirs();
                }

                try(Git result = Git.cloneRepository().setURI(remotegitpath)
                        .setCredentialsProvider(getCredentialProvider())
                        .setDirectory(localgitdir)
                        .call()){

                    // Note: the call() returns an opened repository already which needs to be closed to avoid file handle leaks!
                    LOGGER.info("Having repository: " + result.getRepository().getDirectory());

                }

            }

        }
        getView().showSuccessNotification("clone success");

    }



    /**
     * Pushes each row's metadata folder from its local working copy to the same-named branch on
     * origin, committing with a fixed message first.
     */
    private void commitAndPushGit() {
        int rowAmout = getModel().getEntryRowCount("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        boolean pushFailed = false;
        for (int i = 0; i < rowAmout; i++) {
            String localgitpath = (String)model.getValue("localgitpath",i);
            String branch = (String)model.getValue("branch",i);
            String localmetapath = (String)model.getValue("localmetapath",i);

            // An empty branch ends the whole operation: later rows are skipped and neither success
            // nor error is shown, only a log line.
            if(HRStringUtils.isEmpty(branch)){
                LOGGER.error("branch is empty");
                return;
            }

            File localGitFile = this.getLocalGitFile(localgitpath);

            try(Repository repository = new FileRepositoryBuilder().setGitDir(localGitFile).
                    readEnvironment().findGitDir().build()){
                LOGGER.info("Having repository: " + repository.getDirectory());

                // the Ref holds an ObjectId for any type of object (tree, commit, blob, tree)
                Ref head = repository.exactRef("refs/heads/master");
                // The master ref is only logged and not used further.
                LOGGER.info("Ref of refs/heads/master: " + head);

                try(Git git = new Git(repository)){
                    // Checkout comes before add so the commit lands on the row's branch.
                    this.checkoutBranch(branch,git);

                    // The pattern is relative to the working-copy root, for example
                    // "datamodel/hr/1.5/main/hpfs/metadata/" for cloud "hr" and app "hpfs".
                    git.add().addFilepattern(localmetapath + "/").call();
                    git.commit().setMessage("Fix hpfs metadata").call();

                    // The refspec pushes the local branch to the remote branch of the same name,
                    // for example "refs/heads/dev:refs/heads/dev" for branch "dev".
                    Iterable<PushResult> result = git.push()
                            .setCredentialsProvider(getCredentialProvider())
                            .setRemote("origin")
                            .setRefSpecs(new RefSpec("refs/heads/"+branch+":refs/heads/"+branch))
                            .call();

                    LOGGER.info("{}",result);
                    // A ref update the remote did not take fails the row like a git error.
                    for (PushResult pushResult : result) {
                        for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
                            // OK and UP_TO_DATE both count as success, so pushing a branch the
                            // remote already has gives no error.
                            if(update.getStatus() != RemoteRefUpdate.Status.OK
                                    && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE){
                                throw new IOException(update.getRemoteName() + " " + update.getStatus());
                            }
                        }
                    }
                }
            } catch (IOException | GitAPIException e) {
                // Errors are shown per row and the loop goes on; the success message is shown only
                // when no row failed.
                LOGGER.error("",e);
                getView().showErrorNotification(e.getMessage());
                pushFailed = true;
            }

        }
        // Any failing row sets the flag, so one error suppresses the final success message even if
        // other rows pushed.
        if(!pushFailed){
            getView().showSuccessNotification("push success");
        }

    }

    /**
     * Checks out the named branch in the given repository, creating it first when no local branch
     * has that name.
     */
    private void checkoutBranch(String branch,Git git) throws GitAPIException, IOException {
        List<Ref> refs = git.branchList().call();
        boolean isNeedCreateBranch = true;
        for (Ref ref : refs) {
            System.out.println("Had branch: " + ref.getName());
            // branchList without a mode lists local branches only, so a branch that exists only on
            // the remote is created below from origin's branch and tracks it.
            if(ref.getName().equals("refs/heads/"+branch)){
                isNeedCreateBranch = false;
                break;
            }
        }

        if(isNeedCreateBranch) {
            Ref remoteBranch = git.getRepository().exactRef("refs/remotes/origin/" + branch);
            // With no remote ref, both the start point and the upstream mode are null, so JGit
            // starts the new branch at the current HEAD without tracking.
            git.checkout().setCreateBranch(true).setName(branch)
                    .setStartPoint(remoteBranch == null ? null : remoteBranch.getName())
                    .setUpstreamMode(remoteBranch == null ? null : CreateBranchCommand.SetupUpstreamMode.TRACK)
                    .call();
        } else {
            // An existing local branch is checked out as is; its start point and upstream are not
            // changed.
            git.checkout().setCreateBranch(false).setName(branch).call();
        }


    }

    /**
     * Account and password are read from the header fields on each call, so edits to them apply to
     * the next git operation.
     */
    private CredentialsProvider getCredentialProvider() {
        String user = getModelValStr("gitaccount");
        String password = getModelValStr("gitpassword");
        return new UsernamePasswordCredentialsProvider(user,password);
    }

    /**
     * Finds forms whose inherit path contains a fixed id fragment and that are extensions (isv
     * other than a fixed value, or number ending in "_ext"). Each one is repaired from its parent,
     * and grid rows are added for the forms visited.
     */
    public void executeFixMeta() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_formmeta");
        // In "%\\_ext" the backslash escapes the underscore, so it is matched literally instead of
        // as the LIKE single-character wildcard; ordering by bizappid keeps forms of one app
        // together.
        DynamicObject[] formsNeedToFix = serviceHelper.query("id,number,bizappid",
                new QFilter[]{
                        new QFilter("inheritpath","like","%20S9N+XAVPH7%"),
                        new QFilter("isv","!=","kingdee").or(new QFilter("number", "like", "%\\_ext"))
                }, "BIZAPPID ASC");

        LOGGER.info("Form Meta Need To Fix:{}",Arrays.toString(formsNeedToFix));

        // A form already fixed as the parent of an earlier form is visited again when it comes up
        // itself and gets another grid row.
        for (DynamicObject form : formsNeedToFix) {
            String id = form.getString("id");
            List<DeployFile> deployFiles = MetadataDao.getFormDeployFile(id);
            this.findOriginParentAndFix(deployFiles);
        }
    }

    /**
     * 第1种情形：A2 -inherit-> A1；修A2
     * 第2种情形：B3_ext -inherit-> A2_ext(ex B2) -inherit-> A2(ex A1)；先修B3_ext，再修A2_ext(ex B2)
     * 第3种情形：C4_ext -inherit-> B3_ext -inherit-> A2(ex B2) -inherit-> A1；先修C4_ext，再修B3_ext；都不需要动A2(ex B2)
     */
    private void findOriginParentAndFix(List<DeployFile> deployFiles) {
        // Only the first deploy file is read; an empty list throws IndexOutOfBoundsException here.
        String deployFileString = deployFiles.get(0).getFileContent();

        List<AbstractDesignMeta> designMetas = this.getAbstractDesignMetas(deployFileString);
        DesignFormMeta designFormMeta = this.getDesignFormMeta(designMetas);

        // The parent is loaded by the parent id stored in the child's design meta and is parsed
        // the same way as the child.
        List<DeployFile> parentDeployFiles = MetadataDao.getFormDeployFile(designFormMeta.getParentId());
        String parentDeployFileString = parentDeployFiles.get(0).getFileContent();
        List<AbstractDesignMeta> parentDesignMetas = this.getAbstractDesignMetas(parentDeployFileString);
        DesignFormMeta parentDesignFormMeta = this.getDesignFormMeta(parentDesignMetas);

        // When the parent is an extension, the parent is fixed first and read again, so this form
        // takes the parent's rewritten path.
        if(this.isExtMeta(parentDesignFormMeta)) {
            this.findOriginParentAndFix(parentDeployFiles);
            parentDeployFiles = MetadataDao.getFormDeployFile(designFormMeta.getParentId());
            parentDesignFormMeta = this.getDesignFormMeta(
                    this.getAbstractDesignMetas(parentDeployFiles.get(0).getFileContent()));
        }

        // The child's deploy text is the one read at the start; only its inherit path text is
        // changed before it is redeployed.
        this.fixInhertPath(deployFileString, designFormMeta, parentDesignFormMeta);
    }


    /**
     * Rewrites the child's inherit path so it starts with the parent's full path, redeploys the
     * child and rebuilds its runtime form. A grid row for the child is added whether or not
     * anything changes.
     */
    private void fixInhertPath(String deployFileString,DesignFormMeta designFormMeta,DesignFormMeta parentDesignFormMeta) {
        String childInheritPath = designFormMeta.getInheritPath();
        String childId = designFormMeta.getId();
        String parentInheritPath = parentDesignFormMeta.getInheritPath();
        String parentId = parentDesignFormMeta.getId();

        LOGGER.info("designFormMeta:{}", designFormMeta.getNumber());
        LOGGER.info("childInheritPath:{}",childInheritPath);
        LOGGER.info("parentInheritPath:{}",parentInheritPath);

        // The parent's own id is appended when missing; for example, parent path "P0,P1" with id
        // "P2" becomes "P0,P1,P2", the prefix a child of it should carry.
        if(!parentInheritPath.endsWith(parentId)){
            parentInheritPath = parentInheritPath +","+parentId;
        }

        DynamicObject bizapp = BusinessDataServiceHelper.loadSingleFromCache(designFormMeta.getBizappId(),
                "bos_devportal_bizapp", "id, number,bizcloud");
        String appNumber = bizapp.getString("number");

        this.addEntryRow(designFormMeta, bizapp, appNumber);

        // Nothing is rewritten when the child's path already contains the full parent path, for
        // example "P0,P1,P2,C".
        if(!childInheritPath.contains(parentInheritPath)){
            String childInhertPathWithoutSelf = childInheritPath;
            // The child's own id is stripped from the end, so "X0,C" with id "C" gives "X0", the
            // old parent part to replace.
            if(childInheritPath.endsWith(childId)){
                childInhertPathWithoutSelf = childInheritPath.subSequence(0,childInheritPath.lastIndexOf("," + childId)).toString();
            }
            LOGGER.info("parentInheritPathAfter:{}",parentInheritPath);
            LOGGER.info("childInhertPathWithoutSelf:{}",childInhertPathWithoutSelf);

            // Every occurrence of the old parent part in the deploy XML is replaced by the new
            // parent path, so "X0" becomes "P0,P1,P2" and the child's path reads "P0,P1,P2,C". The
            // old text is used as a regular expression, which is why "+" and "/" in it are escaped
            // first.
            deployFileString = deployFileString.replaceAll(
                    childInhertPathWithoutSelf.
                            replaceAll("\\+","\\\\+").
                            replaceAll("\\/","\\\\/"),
                    parentInheritPath);
            // Deploys to the unit the form is bound to and to its own app, then asks the bos app's
            // MetadataService to rebuild the runtime meta for the form number.
            MetadataDao.deployMetadata(deployFileString,
                    MetadataDao.getUnitIdFromUnitrel(designFormMeta.getId()),
                    designFormMeta.getBizappId());
            DispatchServiceHelper.invokeBOSServiceByAppId("bos", "MetadataService", "rebuildFormRuntimeMeta",
                    new Object[]{designFormMeta.getNumber()});
        }
    }

    /**
     * Appends one grid row with the form's number and id and the cloud, app and git paths, derived
     * as autofill does; the branch column is not set.
     */
    private void addEntryRow(DesignFormMeta designFormMeta, DynamicObject bizapp, String appNumber) {
        String cloudNumber = this.getCloudNumber(bizapp.getString("bizcloud.id"));
        String bizappNumber = bizapp.getString("number");
        String dotGitRelPath = this.combineDotGitRelPath(cloudNumber, bizappNumber);
        String remotegitpath = this.getModelValStr("remotegitdomain") + dotGitRelPath;
        String localgitdir = getModelValStr("localgitdir");
        String localgitpath = combineLocalgitpath(cloudNumber, bizappNumber, localgitdir);

        // The column order here matches the value order in addRow.
        TableValueSetter valueSetter = new TableValueSetter(
                new String[]{"metanumber", "metaid", "cloud", "app", "remotegitpath", "localgitpath","localmetapath"});
        String localmetapath = this.combineRelLocalmetapath(cloudNumber, bizappNumber);
        valueSetter.addRow(new Object[]{designFormMeta.getNumber(), designFormMeta.getId(),
                cloudNumber, appNumber, remotegitpath, localgitpath, localmetapath});

        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", valueSetter);
        model.endInit();
        getView().updateView("entryentity");

    }

    /**
     * For example, root "/work", cloud "hr" and app "hpfs" give "/work/hr/hpfs/.git", the git
     * directory that clone, export and push open.
     */
    private String combineLocalgitpath(String cloudNumber, String bizappNumber, String localgitdir) {
        return localgitdir + "/" + cloudNumber + "/" + bizappNumber + "/" + ".git";
    }

    /**
     * Returns the cloud's number in lower case, or an empty string when no cloud has that id,
     * which then gives paths such as "D//hpfs.git".
     */
    private String getCloudNumber(String bizcloudId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizcloud");
        DynamicObject bizcloud = serviceHelper.queryOne("id,number", bizcloudId);
        if(null != bizcloud){
            return bizcloud.getString("number").toLowerCase();
        }
        return "";
    }

    /**
     * A null meta counts as not an extension, and the recursion in findOriginParentAndFix stops at
     * the first parent this returns false for.
     */
    private boolean isExtMeta(DesignFormMeta designFormMeta){
        if(null == designFormMeta){
            return false;
        }
        return designFormMeta.getNumber().endsWith("_ext") || !designFormMeta.getIsv().equals("kingdee");
    }

    /**
     * Parses deploy XML into its design metas, with setColloctionIgnorePKValue(true) applied to
     * the serializer before parsing.
     */
    private List<AbstractDesignMeta> getAbstractDesignMetas(String deployFileString) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployMetadata deployNew = (DeployMetadata)serializer.deserializeFromString(deployFileString, null);

        return deployNew.getDesignMetas();
    }

    /**
     * Returns the first DesignFormMeta in the list; if there is none, it throws a KDBizException
     * listing the metas found, which ends the whole fix run.
     */
    private DesignFormMeta getDesignFormMeta(List<AbstractDesignMeta> designMetas) {
        for (AbstractDesignMeta designMeta : designMetas) {
            if(designMeta instanceof DesignFormMeta){
                return (DesignFormMeta)designMeta;
            }
        }
        throw new KDBizException("No DesignFormMeta:" + designMetas.toString());
    }

}
