/*
 * Stand-in for the app's backend server: its in-memory data, loaded once from seed.json.
 * Part of the backend replacement in stubs/server (the real server can't be had).
 */
package server;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigDecimal;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** All state of the server. Callers synchronize on the instance. */
final class Data {

    static final class Sns {
        String openType;
        String openid;
    }

    static final class Member {
        String userid;
        String phone;
        String password;
        String nickname;
        String avatar;
        String age;
        String email;
        String desc;
        String contactuser;
        String contactcall;
        String address;
        String yxtoken;
        List<Sns> sns = new ArrayList<>();

        /** Nickname, or the phone with its middle hidden. */
        String displayName() {
            if (!nickname.isEmpty()) {
                return nickname;
            }
            if (phone.length() == 11) {
                return phone.substring(0, 3) + "****" + phone.substring(7);
            }
            return phone;
        }
    }

    static final class Company {
        String companyId;
        String companyName;
        String desp;
        String avatar;
    }

    static final class GoodsType {
        String typeId;
        String typeName;
        String picUrl;
        String desc;
        List<GoodsType> subTypes = new ArrayList<>();
        transient GoodsType parent;
    }

    static final class Period {
        String periodId;
        String companyId;
        String periodName;
        String periodDesc;
        String picurl;
    }

    /** An auction lot (kind "auction") or a fixed-price / group-buy / exhibition item (kind "goods"). */
    static final class Goods {
        String auctionId;
        String kind;
        String periodId = "";
        int goodsIndex;
        String roomId = "";
        double startMin;
        double endMin;
        String auctionName;
        String nameShow;
        String companyId;
        String typeId;
        int priceMin;
        int price;
        String topBidder = "";
        int serviceMoneyRatio;
        String tuanPrice = "";
        String tuanNum = "";
        int storeNum;
        int totalNum;
        String exhibitionId = "";
        String exhibitionGoodsStatus = "0";
        String productPhase = "";
        String productPhaseOther = "";
        String grade = "";
        String year = "";
        String spec = "";
        String size = "";
        String weight = "";
        String material = "";
        String defectDescribe = "";
        String desp = "";
        String headPic = "";
        List<String> pics = new ArrayList<>();
        double postMin;
        transient long start;
        transient long end;
        transient long postTime;
        /** Status last announced by the auction clock, and the last countdown digit sent. */
        transient String announced;
        transient int countdownSent;

        boolean isAuction() {
            return "auction".equals(kind);
        }

        /** "1" upcoming, "0" live, "2" ended (auction lots); goods: "0" in stock, "2" sold out. */
        String status(long now) {
            if (!isAuction()) {
                return storeNum > 0 ? "0" : "2";
            }
            if (now < start) {
                return "1";
            }
            return now < end ? "0" : "2";
        }
    }

    static final class Exhibition {
        String exhId;
        String exhName;
        String organizer;
        String address;
        String city;
        double beginMin;
        double endMin;
        String exhDesp;
        String headPic;
        transient long begin;
        transient long end;
    }

    static final class NewsType {
        String typeId;
        String typeName;
    }

    static final class News {
        String newid;
        String type;
        String title;
        String desp;
        String picture;
        double timeMin;
        transient long time;
    }

    static final class Ad {
        String adId;
        String title;
        String adPic;
        String adUrl;
        String content;
    }

    static final class Order {
        String orderId;
        String uid;
        String auctionId;
        boolean auction;
        int buynum;
        /** Goods amount: the hammer price of an auction order, unit price times buynum otherwise. */
        int price;
        String payStatus;
        String receiptStatus;
        String commentStatus = "0";
        String expressName = "";
        String expressNum = "";
        String payType = "";
        String contactUser;
        String contactCall;
        String address;
        double timeMin;
        transient long time;
        /** Commission of an auction order, in yuan with two decimals (0 for goods orders). */
        transient BigDecimal serviceMoney = BigDecimal.ZERO;
        transient int serviceMoneyRatio;

        /** Charges this auction order ratio percent of its price as commission. */
        void charge(int ratio) {
            serviceMoneyRatio = ratio;
            serviceMoney = BigDecimal.valueOf((long) price * ratio, 2);
        }
    }

    static final class Message {
        String messageId;
        String toUser = "";
        String title;
        String content;
        double timeMin;
        Set<String> readBy = new HashSet<>();
        transient long time;
    }

    static final class Comment {
        String cid;
        String auctionId;
        String userId = "";
        String staffName = "";
        String content;
        String level = "0";
        double timeMin;
        transient long time;
    }

    static final class Favourite {
        String uid;
        String auctionId;
        double timeMin;
        transient long time;
    }

    static final class Feedback {
        String uid;
        String title;
        String content;
        long time;
    }

    static final class AppVersion {
        int verCode;
        int force;
        String installPath;
    }

    String systemRoomId;
    AppVersion appVersion;
    List<Member> members = new ArrayList<>();
    List<Company> companies = new ArrayList<>();
    List<GoodsType> goodsTypes = new ArrayList<>();
    List<Period> periods = new ArrayList<>();
    List<Goods> goods = new ArrayList<>();
    List<Exhibition> exhibitions = new ArrayList<>();
    List<NewsType> newsTypes = new ArrayList<>();
    List<News> news = new ArrayList<>();
    List<Ad> ads = new ArrayList<>();
    List<Order> orders = new ArrayList<>();
    List<Message> messages = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Favourite> favourites = new ArrayList<>();
    transient List<Feedback> feedbacks = new ArrayList<>();
    transient int nextId = 100000;

    /** Reads the class-path resource /server/seed.json; times become absolute from t0 (ms). */
    static Data load(long t0) throws IOException {
        Data d;
        try (InputStream in = Data.class.getResourceAsStream("/server/seed.json")) {
            if (in == null) {
                throw new IOException("class-path resource /server/seed.json not found");
            }
            d = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        d.feedbacks = new ArrayList<>();
        for (GoodsType top : d.goodsTypes) {
            for (GoodsType sub : top.subTypes) {
                sub.parent = top;
            }
        }
        for (Goods g : d.goods) {
            g.start = at(t0, g.startMin);
            g.end = at(t0, g.endMin);
            g.postTime = at(t0, g.postMin);
            g.announced = g.status(t0);
            if (!g.isAuction()) {
                g.priceMin = g.price;
            }
        }
        for (Exhibition e : d.exhibitions) {
            e.begin = at(t0, e.beginMin);
            e.end = at(t0, e.endMin);
        }
        for (News n : d.news) {
            n.time = at(t0, n.timeMin);
        }
        for (Order o : d.orders) {
            o.time = at(t0, o.timeMin);
            Member m = d.member(o.uid);
            if (o.contactUser == null) {
                o.contactUser = m.contactuser;
                o.contactCall = m.contactcall;
                o.address = m.address;
            }
            if (o.auction) {
                o.charge(d.goods(o.auctionId).serviceMoneyRatio);
            }
        }
        for (Message m : d.messages) {
            m.time = at(t0, m.timeMin);
        }
        for (Comment c : d.comments) {
            c.time = at(t0, c.timeMin);
        }
        for (Favourite f : d.favourites) {
            f.time = at(t0, f.timeMin);
        }
        return d;
    }

    private static long at(long t0, double minutes) {
        return t0 + Math.round(minutes * 60_000);
    }

    static String fmt(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    String newId() {
        return String.valueOf(++nextId);
    }

    Member member(String userid) {
        for (Member m : members) {
            if (m.userid.equals(userid)) {
                return m;
            }
        }
        return null;
    }

    Member memberByPhone(String phone) {
        for (Member m : members) {
            if (m.phone.equals(phone)) {
                return m;
            }
        }
        return null;
    }

    Goods goods(String auctionId) {
        for (Goods g : goods) {
            if (g.auctionId.equals(auctionId)) {
                return g;
            }
        }
        return null;
    }

    Company company(String companyId) {
        for (Company c : companies) {
            if (c.companyId.equals(companyId)) {
                return c;
            }
        }
        return null;
    }

    GoodsType type(String typeId) {
        for (GoodsType top : goodsTypes) {
            if (top.typeId.equals(typeId)) {
                return top;
            }
            for (GoodsType sub : top.subTypes) {
                if (sub.typeId.equals(typeId)) {
                    return sub;
                }
            }
        }
        return null;
    }

    Exhibition exhibition(String exhId) {
        for (Exhibition e : exhibitions) {
            if (e.exhId.equals(exhId)) {
                return e;
            }
        }
        return null;
    }

    Order order(String orderId) {
        for (Order o : orders) {
            if (o.orderId.equals(orderId)) {
                return o;
            }
        }
        return null;
    }

    /** Lots of a period, by goodsIndex. */
    List<Goods> lots(String periodId) {
        List<Goods> list = new ArrayList<>();
        for (Goods g : goods) {
            if (g.isAuction() && g.periodId.equals(periodId)) {
                list.add(g);
            }
        }
        list.sort((a, b) -> Integer.compare(a.goodsIndex, b.goodsIndex));
        return list;
    }

    long periodStart(String periodId) {
        long start = Long.MAX_VALUE;
        for (Goods g : lots(periodId)) {
            start = Math.min(start, g.start);
        }
        return start;
    }

    /** "0" live (some lot live, or between lots), "1" upcoming, "2" ended. */
    String periodStatus(String periodId, long now) {
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (Goods g : lots(periodId)) {
            start = Math.min(start, g.start);
            end = Math.max(end, g.end);
        }
        if (start == Long.MAX_VALUE || now >= end) {
            return "2";
        }
        return now < start ? "1" : "0";
    }
}
