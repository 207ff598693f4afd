package com.zenvinix.dpdroidcore.lib;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client for the credit union's XML-over-HTTP API. Each request is a form POST to
 * {uri}/xml/{method} carrying the session token; the answer is a Response element with Success (1
 * or 0), Message and the method's fields. Results are kept in the static fields the screens read.
 */
public class DPXmlHandler {
    /** The credit union's site; "{uri}" in page addresses stands for it. Set from string dp_uri. */
    public static String uri = "";
    /** The server's message for the last request, or why it failed. */
    public static String msg = "";
    public static ArrayList<Account> accounts = new ArrayList<>();
    public static ArrayList<Transaction> trans = new ArrayList<>();
    public static BigDecimal rdcDailyUsed = BigDecimal.ZERO;
    public static BigDecimal rdcDailyLimit = BigDecimal.ZERO;
    public static BigDecimal rdcDailyRemaining = BigDecimal.ZERO;
    public static BigDecimal rdcMonthlyLimit = BigDecimal.ZERO;
    public static BigDecimal rdcMonthlyRemaining = BigDecimal.ZERO;
    public static String rdcLimitMessage = "";

    /** Signs the member in; the token and the deposit welcome text go to Useful. */
    public boolean login(String sMemberNumber, String sPassword) {
        Element res = call("Login", "MemberNumber", sMemberNumber, "Password", sPassword);
        if (res == null) return false;
        Useful.loginToken = text(res, "Token");
        Useful.sRDCMessage = text(res, "RdcMessage");
        accounts = new ArrayList<>();
        return true;
    }

    /** Fills accounts; without bRefresh, accounts already read this session are kept. */
    public void getAccounts(boolean bRefresh) {
        if (!bRefresh && !accounts.isEmpty()) return;
        Element res = call("GetAccounts");
        if (res == null) return;
        ArrayList<Account> list = new ArrayList<>();
        NodeList nodes = res.getElementsByTagName("Account");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Account acct = new Account();
            acct.accountId = text(e, "AccountId");
            acct.accountType = text(e, "AccountType");
            acct.description = text(e, "Description");
            acct.balance = new BigDecimal(text(e, "Balance"));
            acct.transferTo = "1".equals(text(e, "TransferTo"));
            list.add(acct);
        }
        accounts = list;
    }

    /** Fills trans with the account's transactions posted on the given day. */
    public void getTransByDate(String accountId, Date date) {
        Element res = call("GetTransByDate", "AccountId", accountId,
                "Date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
        ArrayList<Transaction> list = new ArrayList<>();
        if (res != null) {
            NodeList nodes = res.getElementsByTagName("Transaction");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                Transaction txn = new Transaction();
                txn.txnType = text(e, "TxnType");
                txn.cuUser = text(e, "CuUser");
                txn.memo = text(e, "Memo");
                txn.amount = new BigDecimal(text(e, "Amount"));
                list.add(txn);
            }
        }
        trans = list;
    }

    public void getRdcLimits() {
        Element res = call("GetRdcLimits");
        if (res == null) return;
        rdcDailyUsed = new BigDecimal(text(res, "DailyUsed"));
        rdcDailyLimit = new BigDecimal(text(res, "DailyLimit"));
        rdcDailyRemaining = new BigDecimal(text(res, "DailyRemaining"));
        rdcMonthlyLimit = new BigDecimal(text(res, "MonthlyLimit"));
        rdcMonthlyRemaining = new BigDecimal(text(res, "MonthlyRemaining"));
        rdcLimitMessage = text(res, "LimitMessage");
    }

    /** Uploads a check; true when the server took it. msg holds the server's answer either way. */
    public boolean depositCheck(BigDecimal amount, BigDecimal enteredAmount, String accountId, String sRouting,
                                String sAccountNumber, String sCheckNumber, String frontImage, String backImage,
                                String sMemo) {
        return call("DepositCheck", "Amount", amount.toPlainString(), "EnteredAmount", enteredAmount.toPlainString(),
                "AccountId", accountId, "Routing", sRouting, "AccountNumber", sAccountNumber,
                "CheckNumber", sCheckNumber, "FrontImage", frontImage, "BackImage", backImage, "Memo", sMemo) != null;
    }

    public String getDisclosureUrl(DisclosureType dType) {
        return "{uri}/Disclosure.aspx?Type=" + dType.ordinal();
    }

    /** Sends one request on its own thread and waits; the Response element when Success is 1. */
    private Element call(String sMethod, String... params) {
        AsyncDataAccess<Element> request = new AsyncDataAccess<>(() -> {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(uri + "/xml/" + sMethod).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("token", Useful.loginToken);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = con.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
        });
        try {
            Element res = request.runAndWait();
            msg = text(res, "Message");
            return "1".equals(text(res, "Success")) ? res : null;
        } catch (Exception ex) {
            msg = "Unable to reach the credit union: " + ex.getMessage();
            return null;
        }
    }

    private static String text(Element e, String sTag) {
        NodeList nodes = e.getElementsByTagName(sTag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }
}
