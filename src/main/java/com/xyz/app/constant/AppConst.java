/*
 * Holds process-wide constants plus three mutable static state objects: the signed-in user, the
 * skill-post draft and the product draft. Because these fields and KVS are plain static
 * references, they last as long as the process, and any screen can read or replace them.
 * ActivityBase, for example, sets the product type on proEditState before it opens the add-product
 * page. The string constants are fixed codes and keys that other code compares against, such as
 * the trade types that Utils turns into display text.
 */
package com.xyz.app.constant;

import com.xyz.state.ProductEditState;
import com.xyz.state.TweetEditState;
import com.xyz.state.UserState;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用级常量与共享状态
 */
public final class AppConst {

    // 当前用户的登录状态
    public static UserState userState = new UserState();
    // 正在编辑的技能贴与产品草稿
    public static TweetEditState tweetEditState = new TweetEditState();
    /**
     * Shared by every screen, so a draft keeps its values across activities until code overwrites
     * them.
     */
    public static ProductEditState proEditState = new ProductEditState();

    // 运行时密钥表，/app/pullconfig 返回后填充
    public static Map<String, String> KVS = new HashMap<String, String>();
    public static final String WEIBO_TOKEN_URL = "weibo_token_url";
    public static final String WEIBO_AK = "weibo_ak";
    public static final String WEIBO_AS = "weibo_as";
    public static final String WEIXIN_AK = "weixin_ak";
    public static final String WEIXIN_AS = "weixin_as";
    public static final String QQ_APP_ID = "1101234567";

    // 社交帐号类型与注册方式
    public static final String SNS_QQ = "qq";
    public static final String SNS_SINA_WEIBO = "sina_weibo";
    public static final String MOBILE = "mobile";
    public static final String SNS = "sns";
    public static final String T_ANDROID = "android";
    public static final String APP_ID = "skill";

    // 产品与交易类型
    public static final String TASK = "task";
    /**
     * TASK and DIGITAL are the only two values that popupProductCreateOptDialog writes into
     * proEditState. openProduct sends only a product whose product_type equals TASK, ignoring
     * case, to TaskActivity.
     */
    public static final String DIGITAL = "digital";
    public static final String SELL = "sell";
    public static final String BUY = "buy";
    public static final String INTERACTION_PRODUCT = "product";
    public static final String INTERACTION_SHOP = "shop";
    /**
     * Utils.parseTradeTypeText and parseTradeTypeApplyText compare these case-insensitively, so
     * "Sale" also matches.
     */
    public static final String ITEM_TYPE_EXCHANGE = "exchange";
    public static final String ITEM_TYPE_SALE = "sale";

    public static final int TOP_9 = 9;
    public static final int TOP_100 = 100;

    // 返回数据的键
    public static final String USER_ID = "user_id";
    public static final String RESULT_LIST = "rl";
    public static final String RESULT_COUNT = "rc";
    public static final String PROOFS = "proofs";
    public static final String PROOF_COUNT = "proof_count";
    public static final String PHOTO_RECORDS = "photo_records";
    public static final String OUTBOUND_SKILLS = "outbound_skills";
    public static final String INBOUND_SKILLS = "inbound_skills";
    public static final String BEGINS_DATE = "begins_date";
    public static final String BEGINS_TIME = "begins_time";
    public static final String ENDS_DATE = "ends_date";
    public static final String ENDS_TIME = "ends_time";
}
