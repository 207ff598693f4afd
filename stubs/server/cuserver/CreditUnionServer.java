/*
 * STAND-IN, not the real thing: the credit union's server, which can't be had here. A small
 * JDK-only HTTP server that answers DPXmlHandler's requests (form POSTs to /dp/xml/{method}, XML
 * answers) from members, accounts, transactions and deposit limits that it keeps in memory.
 * Run: java stubs/server/cuserver/CreditUnionServer.java [port]   (the app's dp_uri names 8085)
 * Sample members: 1001 / password1 (share accounts that take deposits), 1002 / password2 (none).
 */
package cuserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CreditUnionServer {
    static class Member {
        String password;
        BigDecimal dailyLimit, monthlyLimit;
        List<Account> accounts = new ArrayList<>();
    }

    static class Account {
        String id, type, description;
        boolean transferTo;
        BigDecimal balance;
        List<Txn> txns = new ArrayList<>();
    }

    record Txn(LocalDate date, String type, String cuUser, String memo, BigDecimal amount) {
    }

    private final Map<String, Member> members = new HashMap<>();
    private final Map<String, Member> sessions = new HashMap<>();
    private final HttpServer http;

    public CreditUnionServer(int port) throws IOException {
        LocalDate today = LocalDate.now();
        Member m = member("1001", "password1", "2500.00", "5000.00");
        account(m, "S0", "Share", "Savings", true, "1520.40").txns.add(new Txn(today, "Deposit", "TELLER", "Branch deposit", new BigDecimal("300.00")));
        account(m, "S1", "Share", "Checking", true, "845.10").txns.add(new Txn(today, "Deposit", "OLA", "Mobile check deposit", new BigDecimal("125.00")));
        account(m, "S9", "Share", "Holiday Club", false, "210.00");
        account(m, "L1", "Loan", "Auto Loan", true, "-8400.00");
        Member none = member("1002", "password2", "1000.00", "99999.99");
        account(none, "S9", "Share", "Holiday Club", false, "50.00");
        account(none, "L1", "Loan", "Auto Loan", true, "-2200.00");

        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/dp/xml/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        new CreditUnionServer(port);
        System.out.println("Credit union stand-in listening on http://localhost:" + port + "/dp");
    }

    private Member member(String number, String password, String dailyLimit, String monthlyLimit) {
        Member m = new Member();
        m.password = password;
        m.dailyLimit = new BigDecimal(dailyLimit);
        m.monthlyLimit = new BigDecimal(monthlyLimit);
        members.put(number, m);
        return m;
    }

    private static Account account(Member m, String id, String type, String description, boolean transferTo, String balance) {
        Account a = new Account();
        a.id = id;
        a.type = type;
        a.description = description;
        a.transferTo = transferTo;
        a.balance = new BigDecimal(balance);
        m.accounts.add(a);
        return a;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String method = exchange.getRequestURI().getPath().substring("/dp/xml/".length());
        Member m = sessions.get(exchange.getRequestHeaders().getFirst("token"));
        String reply;
        if (method.equals("Login")) {
            reply = login(p);
        } else if (m == null) {
            reply = fail("Your session has ended. Please log in again.");
        } else {
            reply = switch (method) {
                case "GetAccounts" -> accounts(m);
                case "GetTransByDate" -> transByDate(m, p);
                case "GetRdcLimits" -> limits(m);
                case "DepositCheck" -> deposit(m, p);
                default -> fail("Unknown request " + method);
            };
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Response>" + reply + "</Response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String login(Map<String, String> p) {
        Member m = members.get(p.get("MemberNumber"));
        if (m == null || !m.password.equals(p.get("Password"))) {
            return fail("The member number or password is not correct.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, m);
        return "<Success>1</Success>" + tag("Token", token)
                + tag("RdcMessage", "Welcome to <b>mobile deposit</b>. Endorse each check before you take its picture.");
    }

    private String accounts(Member m) {
        StringBuilder xml = new StringBuilder("<Success>1</Success>");
        for (Account a : m.accounts) {
            xml.append("<Account>").append(tag("AccountId", a.id)).append(tag("AccountType", a.type))
                    .append(tag("Description", a.description)).append(tag("Balance", a.balance.toPlainString()))
                    .append(tag("TransferTo", a.transferTo ? "1" : "0")).append("</Account>");
        }
        return xml.toString();
    }

    private String transByDate(Member m, Map<String, String> p) {
        Account a = find(m, p.get("AccountId"));
        if (a == null) return fail("Unknown account");
        LocalDate date = LocalDate.parse(p.get("Date"));
        StringBuilder xml = new StringBuilder("<Success>1</Success>");
        for (Txn t : a.txns) {
            if (t.date().equals(date)) {
                xml.append("<Transaction>").append(tag("TxnType", t.type())).append(tag("CuUser", t.cuUser()))
                        .append(tag("Memo", t.memo())).append(tag("Amount", t.amount().toPlainString())).append("</Transaction>");
            }
        }
        return xml.toString();
    }

    /** Mobile deposits ("Deposit" by "OLA") since the given day, over all the member's accounts. */
    private static BigDecimal depositedSince(Member m, LocalDate from) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Account a : m.accounts) {
            for (Txn t : a.txns) {
                if (t.type().equals("Deposit") && t.cuUser().equals("OLA") && !t.date().isBefore(from)) sum = sum.add(t.amount());
            }
        }
        return sum;
    }

    private static BigDecimal dailyRemaining(Member m) {
        return m.dailyLimit.subtract(depositedSince(m, LocalDate.now()));
    }

    private static BigDecimal monthlyRemaining(Member m) {
        return m.monthlyLimit.subtract(depositedSince(m, LocalDate.now().withDayOfMonth(1)));
    }

    private String limits(Member m) {
        return "<Success>1</Success>" + tag("DailyUsed", depositedSince(m, LocalDate.now()).toPlainString())
                + tag("DailyLimit", m.dailyLimit.toPlainString()) + tag("DailyRemaining", dailyRemaining(m).toPlainString())
                + tag("MonthlyLimit", m.monthlyLimit.toPlainString()) + tag("MonthlyRemaining", monthlyRemaining(m).toPlainString())
                + tag("LimitMessage", "Checks deposited after 4 PM are reviewed the next business day.");
    }

    private String deposit(Member m, Map<String, String> p) {
        Account a = find(m, p.get("AccountId"));
        BigDecimal amount = new BigDecimal(p.getOrDefault("Amount", "0"));
        if (a == null || !a.transferTo || !a.type.equals("Share")) return fail("This account does not take deposits.");
        if (amount.signum() <= 0) return fail("The amount must be more than zero.");
        if (amount.compareTo(dailyRemaining(m)) > 0 || amount.compareTo(monthlyRemaining(m)) > 0) {
            return fail("This check is over your deposit limit. You may deposit " + money(dailyRemaining(m).min(monthlyRemaining(m))) + " more.");
        }
        for (String side : new String[]{"FrontImage", "BackImage"}) {
            if (Base64.getMimeDecoder().decode(p.getOrDefault(side, "")).length == 0) return fail("Both sides of the check are needed.");
        }
        a.txns.add(new Txn(LocalDate.now(), "Deposit", "OLA", "Mobile check deposit", amount));
        a.balance = a.balance.add(amount);
        return "<Success>1</Success>" + tag("Message", "A deposit of " + money(amount) + " to " + a.description + " is pending review.");
    }

    private static Account find(Member m, String id) {
        return m.accounts.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    private static String fail(String message) {
        return "<Success>0</Success>" + tag("Message", message);
    }

    private static String money(BigDecimal amount) {
        return NumberFormat.getCurrencyInstance(Locale.US).format(amount);
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }
}
