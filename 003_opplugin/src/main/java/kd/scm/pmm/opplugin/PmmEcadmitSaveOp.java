/*
 * Save operation for supplier mall entrances, run in two phases. Inside the transaction each
 * record is set to status C and stamped with the current tenant id. For the JD platform, every
 * account row in entryentity also gets a fresh refresh token and its expiry: the decrypted account
 * password is sent together with the header client id and secret, and any failing row cancels the
 * save with an error. After the transaction, and only when MalOrderUtil.getDefaultMalVersion() is
 * true, the header credentials and the first row's account are copied onto the linked
 * isc_database_link record, and a failed save of that record is only logged.
 */
package kd.scm.pmm.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pmm.opplugin.validator.PmmEcadmitSaveValidator;

import net.sf.json.JSONObject;

/**
 * @Description: 供应商商城入口保存
 */
public class PmmEcadmitSaveOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PmmEcadmitSaveOp.class);
    /**
     * Entry collection with one mall account per row, holding its encrypted password, token and
     * expiry; getJDToken and updateIscDatabaseLink both read it.
     */
    private final static String ENTRY_ENTITY = "entryentity";
    /**
     * Header fields with the platform app credentials; they go with every token request and are
     * copied to the connection record as appid and appsecret.
     */
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String TENANTID = "tenantid";
    private static final String PLATFORM = "platform";

    /**服务商在账号*/
    private static final String ENTRY_MALLACCOUNT = "mallaccount";

    /**服务商在明文密码*/
    private static final String ENTRY_MALL_MA = "mallpwd";

    /**失效时间*/
    private static final String ENTRY_DATE = "uneffectualdate";

    /**Token*/
    private static final String ENTRY_TOKEN = "token";

    private static final String ENTRY_COMPANYORG = "companyorg";
    private static final String STATUS = "status";
    /**
     * Entity of the integration connection, loaded by the data source id found on initconfig.
     */
    private static final String ISC_DATABASE_LINK = "isc_database_link";


    /**
     * Declares every header and entry field that the later events read or write, so they are
     * loaded on the entities passed to this plugin.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("platform");
        fieldKeys.add("tenantid");
        fieldKeys.add("status");
        fieldKeys.add("openstatus");
        fieldKeys.add("invoiceorgcode");
        fieldKeys.add("emalemail");
        fieldKeys.add("initconfig");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.mallaccount");
        fieldKeys.add("entryentity.mallpwd");
        fieldKeys.add("entryentity.companyorg");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.uneffectualdate");
        fieldKeys.add("entryentity.token");
        fieldKeys.add("entryentity.client_id");
        fieldKeys.add("entryentity.client_secret");
    }

    /**
     * Registered here, the validator's checks run before beginOperationTransaction touches any
     * record.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //添加保存校验器
        e.addValidator (new PmmEcadmitSaveValidator());
    }

    /**
     * Handles one record at a time inside the save transaction; an exception from getJDToken
     * propagates out of this method and stops the remaining records.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        for (DynamicObject dyno : dataEntities) {
            //初始启用(DTW用)
            dyno.set(STATUS, "C");
            // The current request's tenant id is stored on the record; getJDToken writes the same
            // value again before it uses it.
            dyno.set(TENANTID, RequestContext.getOrCreate().getTenantId());
            String platform = dyno.getString(PLATFORM);
            // Only JD entrances fetch tokens; other platforms are saved with just status and
            // tenant set. The JD helper's cache is cleared before this record's rows request
            // tokens.
            if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)) {
                JDAccessTokenUtil.clearCache();
                getJDToken(dyno, beginOperationTransactionArgs);
            }
        }
    }

    /**
     * Runs after the save transaction, so the entrance is already saved when the connection is
     * updated; connection problems are only logged there.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            String platform = dynamicObject.getString("platform");
            // The connection update runs for any platform, but only under the default mall
            // version; the platform value is passed along without a JD check.
            if (MalOrderUtil.getDefaultMalVersion()) {
                updateIscDatabaseLink(platform, dynamicObject);
            }
        }
    }

    /**
     * Requests a JD refresh token for each account row of one entrance and writes the token and
     * its expiry back onto that row. Rows are handled in order, and the first failing row ends the
     * loop: the operation is flagged cancelled and a KDBizException carries the message to the
     * caller, while earlier rows keep the values just written to them in memory.
     */
    private void getJDToken(DynamicObject dyno, BeginOperationTransactionArgs beginOperationTransactionArgs) {
        String tenantId = RequestContext.getOrCreate().getTenantId();
        String clientId = dyno.getString(CLIENT_ID);
        String secret = dyno.getString(CLIENT_SECRET);
        // 获取用户tenantid
        dyno.set(TENANTID, tenantId);
        // Read once per record; when the default mall version is off, each successful row also
        // marks the entrance as opened.
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        //获取单据中的服务商信息
        DynamicObjectCollection entryEntity = dyno.getDynamicObjectCollection(ENTRY_ENTITY);

        // Collects one fixed marker line per row; it is written to the log only after all rows
        // succeed, and it holds no token data.
        StringBuilder logString = new StringBuilder();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);

            String userName = entry.getString(ENTRY_MALLACCOUNT);
            String pwStr = entry.getString(ENTRY_MALL_MA);
            // Decryption, the token request and JSON parsing all sit inside this try, so an
            // exception from any of them ends up in the catch below.
            try {
                //密码解密
                pwStr = AESUtil.decryptToStringNew(pwStr);
                //发起请求，获取refreshToken
                String tokenJson = JDAccessTokenUtil.getJDTokenJSON(userName, pwStr, tenantId, clientId, secret);

                logString.append("tokenJson:").append("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.getJDToken:getAuthorizationInfoJson：").
                        append("\n");

                JSONObject node = JSONObject.fromObject(tokenJson);
                // The flag is compared as text, so only the string true counts as success; a
                // missing success key makes getString throw, and the catch turns that into a
                // cancelled save.
                if (!node.getString("success").equals("true")) {
                    String msg = node.getString("resultMessage");
                    log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.getJDToken获取授权信息失败,失败原因:" + msg);
                    beginOperationTransactionArgs.setCancelOperation(true);
                    //抛出异常，返回前端
                    throw new KDBizException(msg);
                }
                JSONObject rs = node.getJSONObject("result");
                // optString returns an empty string for a missing key, so an absent
                // refresh_token_expires makes parseLong throw, and the row fails like a rejected
                // request.
                String refreshToken = rs.optString("refresh_token");
                // The expiry is taken as milliseconds since the epoch, the unit new Date(long)
                // expects.
                long expireDate = Long.parseLong(rs.optString("refresh_token_expires"));
                //写入基础资料
                //凭证失效日期（以时间戳显示）
                entry.set(ENTRY_DATE,new Date(expireDate));
                //token
                entry.set(ENTRY_TOKEN,refreshToken);
                //开通状态
                if (!defaultMalVersion) {
                    dyno.set("openstatus", "2");
                }
            } catch (Exception e) {
                // This catch also receives the KDBizException thrown above for an unsuccessful
                // response, so that case is logged twice and rethrown with the same message.
                log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.getJDToken获取授权信息失败,失败原因;" + ExceptionUtil.getStackTrace(e));
                beginOperationTransactionArgs.setCancelOperation(true);
                throw new KDBizException(e.getMessage());
            }
        }
        log.info(logString.toString());

    }

    /**
     * 保存集成云连接
     *
     * @param platform 代购平台
     * @param dyno     商城入口主数据
     */
    private void updateIscDatabaseLink(String platform, DynamicObject dyno) {
        // Each missing link stops the update with only a log line: no initconfig, a data source id
        // of 0, or no connection record for that id; the entrance save is not affected.
        DynamicObject config = dyno.getDynamicObject("initconfig");
        if (config == null) {
            log.info("@@@initconfig为空");
            return;
        }
        // A value of 0 is treated as no data source configured.
        long dataSourceId = config.getLong("datasource.id");
        if (dataSourceId == 0) {
            log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.updateIscDatabaseLink对应连接器配置未找到:dataSourceId为" + dataSourceId);

            return;
        }
        DynamicObject linkDyo = BusinessDataServiceHelper.loadSingle(dataSourceId, ISC_DATABASE_LINK);
        if (linkDyo == null) {
            log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.updateIscDatabaseLink对应连接器配置未找到:dataSourceId为" + dataSourceId);
            return;
        }
        // The header credentials of the entrance are used, not values from its rows; the client
        // secret is written to both appsecret and appsecret_new.
        linkDyo.set("appid", dyno.get("client_id"));
        linkDyo.set("appsecret", dyno.get("client_secret"));
        linkDyo.set("appsecret_new", dyno.get("client_secret"));

        //集成云对接同步,仅需一行在账号密码
        DynamicObject entry = dyno.getDynamicObjectCollection(ENTRY_ENTITY).get(0);

        // Only the first row is copied, so at least one row must exist, and any later rows are
        // ignored.
        if (entry != null) {
            String userName = entry.getString(ENTRY_MALLACCOUNT);
            linkDyo.set("user", userName);
            String pwStr = "";
            // If the stored password cannot be decrypted, the stored text itself is used as the
            // password instead of failing.
            try {
                //解密
                pwStr = AESUtil.decryptToStringNew(entry.getString(ENTRY_MALL_MA));
            } catch (Exception e) {
                pwStr = entry.getString(ENTRY_MALL_MA);
            }
            // password and newpwd receive the same value.
            linkDyo.set("password", pwStr);
            linkDyo.set("newpwd", pwStr);
        }
        //保存连接器配置信息
        OperateOption saveOption = OperateOption.create();
        // Both flags are passed as the strings true and false, the form setVariableValue takes.
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("isStrict", String.valueOf(false));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "isc_database_link", new DynamicObject[]{linkDyo}, saveOption);
        // A failed connection save is logged with its error and validation details but not thrown,
        // so the entrance save still completes.
        if (!saveResult.isSuccess()) {
            log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.handleAuth保存集成云连接失败，原因：" + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
        }

    }

}
