/*
 * Assembles space-separated score and info messages from the channel fields and BillingInfo
 * values, and hands messages to a BillingInfo helper. The constructor creates that static helper
 * and copies row 0 of channelTable into channelCode and channelParam, so it must run before send
 * or the field lookups.
 */
package act_02;

import billing.sdk.core.BillingInfo;

public final class ChannelInfo {

    /**
     * Placed in every message through logAndGetQqNo; "0" until changed.
     */
    static String qqNo = "0";
    static byte flag;
    private static String[][] channelTable = new String[][]{
            {"124", "139"},
            {"125", "444"}, {"", ""}};
    static String gameScore = "0";
    static String extraInfo = "";
    /**
     * Follows the '#' at the end of each message; the info message also carries it in the middle.
     */
    private static String versionTag = "Z600";
    static String mobileNumber = "";
    static String otherInfo = "";
    private static BillingInfo helper;
    private static String[][] smsTable = new String[][]{new String[0],
            new String[0], {"DADFAFDAFDA", "GEWWQADASSSFDA"}, {"DADFAFDAFDA", "GEWWQADASSSFDA"}, new String[0],
            new String[0]};
    static final String[] urlList = new String[]{"http://gamestudio.example",
            "http://mbox.sina.com.cn/sms/more.php?id=103632&from=",
            "http://yicha.cn"
            , "http://wap.sohu.com/game/home.do?fr=yxzx"
            ,""
            ,""
    };
    static int counter;
    static String channelCode = "";
    static String channelParam = "";

    private static String logAndGetQqNo() {
        System.out.println("Customer_Id==-=  " + 0);
        System.out.println("qqno==== " + qqNo);
        System.out.println("qqno====aaaaaaaaaaaaaaa " + qqNo);
        return qqNo;
    }

    /**
     * The loop runs once, for index 0 only; each new instance replaces the static helper.
     */
    public ChannelInfo() {
        helper = new BillingInfo(Start.instance);
        for (int channelIndex = 0; channelIndex <= 0; channelIndex++) {
            channelCode = channelTable[channelIndex][0];
            channelParam = channelTable[channelIndex][1];
        }
    }

    static String buildUploadScore() {
        // With default fields the result is the first upload field followed by " 124 139 0 0
        // #Z600", since the empty extraInfo leaves a space before '#'.
        String scoreStr = BillingInfo.uploadFields()[0] + " " + channelCode + " " + channelParam + " " + logAndGetQqNo() + " " + gameScore + " " + extraInfo + "#" + versionTag;
        System.out.println("上传积分");
        return scoreStr;
    }

    static String buildMdoScore() {
        // Same layout as buildUploadScore, with a fixed leading "299".
        String mdoStr = "299" + " " + channelCode + " " + channelParam + " " + logAndGetQqNo() + " " + gameScore + " " + extraInfo + "#" + versionTag;
        System.out.println("MDO上传积分");
        return mdoStr;
    }

    static String buildTencentInfo() {
        String infoStr = "";
        if (0 <= smsTable.length) {
            infoStr = BillingInfo.infoFields(2)[0] + " " + channelCode + " " + channelParam + " " + versionTag + " " + BillingInfo.productCode() + " " + BillingInfo.gameCode() + " " + BillingInfo.partnerCode() + " " + BillingInfo.serviceCode() + " " + logAndGetQqNo() + " " + mobileNumber + " " + otherInfo + " " + versionTag;
            System.out.println("腾讯信息");
        }
        return infoStr;
    }

    static String getPartnerId() {
        return BillingInfo.uploadFields()[1];
    }

    static String getPartnerKey() {
        return BillingInfo.infoFields(2)[1];
    }

    static int getCounter() {
        return BillingInfo.count();
    }

    /**
     * Hands a message built above to the billing helper; true when it was sent and paid.
     */
    static boolean send(String message) {
        return helper.send(message);
    }

    static String getFirstField() {
        // Both lookups query the helper with flag and 124 and take entries 0 and 1; the helper
        // must exist, so the constructor has to run first.
        return helper.lookup(flag, 124)[0];
    }

    static String getSecondField() {
        return helper.lookup(flag, 124)[1];
    }
}
