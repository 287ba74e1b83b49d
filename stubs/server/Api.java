/*
 * Stand-in for the app's backend server: the endpoints the app calls (among them doRegister,
 * doCreateOrder, doPayOrder) working on the in-memory Data, and the auction clock's rules.
 * Part of the backend replacement in stubs/server (the real server can't be had).
 */
package server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Each method answers one endpoint; the caller holds the lock of Data. The ApiKey is never checked. */
final class Api {

    /** A message the auction clock wants sent to an IM room. */
    static final class Notice {
        final String roomId;
        final String text;
        final Map<String, Object> extension;

        Notice(String roomId, String text, Map<String, Object> extension) {
            this.roomId = roomId;
            this.text = text;
            this.extension = extension;
        }
    }

    private static final String YES = "是";
    private static final String NO = "否";
    private static final String UNPAID = "待支付";
    private static final String PAID = "已支付";
    private static final String CANCELLED = "已取消";

    private final Data d;
    /** "http://127.0.0.1:port/" */
    private final String base;

    Api(Data d, String base) {
        this.d = d;
        this.base = base;
    }

    /** The whole reply of endpoint name (without ".json"), or null when there is no such endpoint. */
    Map<String, Object> call(String name, Map<String, String> p, long now) {
        switch (name) {
            case "doLogin": return doLogin(p);
            case "doRegister": return doRegister(p);
            case "doSetPassword": return doSetPassword(p);
            case "doSnsReg": return doSnsReg(p);
            case "doSnsBind": return doSnsBind(p);
            case "updateUserinfo": return updateUserinfo(p);
            case "modifyPwd": return modifyPwd(p);
            case "doGetYxSystemRoomId": return ok(map("yxRoomId", d.systemRoomId));
            case "doSearchAuctionsForCompanyType": return companies(p, now);
            case "goodsTypeSearch": return goodsTypes(p);
            case "doSearchAuctionsByPeriod": return periodGroups(p, now);
            case "doGetAdList": return ads(p);
            case "doSearchPeriodByCompany": return periodsOfCompany(p, now);
            case "doSearchAuctions": return searchAuctions(p, now);
            case "doGetGoodsDetail": return goodsDetail(p, now);
            case "doOfferPrice": return offerPrice(p, now);
            case "doSearchComment": return searchComments(p);
            case "doComment": return comment(p, now);
            case "delComment": return deleteComment(p);
            case "doSearchGoods": return searchGoods(p, now);
            case "doExhibitionSearch": return exhibitions(p);
            case "doSearchExhibitionGoods": return exhibitionGoods(p, now);
            case "newsTypeSearch": return newsTypes(p);
            case "newsSearch": return news(p);
            case "doFavUnFav": return favUnfav(p, now);
            case "myFavSearch": return favourites(p, now);
            case "updateAddress": return updateAddress(p);
            case "myOrderSearch": return orders(p);
            case "doCancelOrder": return cancelOrder(p);
            case "doEnterReceivedOrder": return confirmReceipt(p);
            case "doCreateOrder": return createOrder(p, now);
            case "doPayOrder": return payOrder(p);
            case "doPostFeedback": return feedback(p, now);
            case "sysMsgSearch": return messages(p);
            case "setSysMsgRead": return messageRead(p);
            default: return null;
        }
    }

    /** Top-level reply of appversion/auction_version.json (no envelope). */
    Map<String, Object> appVersion() {
        return map("verCode", d.appVersion.verCode, "force", d.appVersion.force,
                "installUrl", base + d.appVersion.installPath);
    }

    /** Whether an IM client may log in with this account and token. */
    boolean tokenValid(String account, String token) {
        Data.Member m = d.member(account);
        return m != null && m.yxtoken.equals(token);
    }

    /** The system room and the rooms of live lots exist. */
    boolean roomExists(String roomId, long now) {
        if (d.systemRoomId.equals(roomId)) {
            return true;
        }
        for (Data.Goods g : d.goods) {
            if (g.isAuction() && g.roomId.equals(roomId) && "0".equals(g.status(now))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- auction clock

    /** Moves lots along their times: start / end notices, countdown digits, winner's order. */
    List<Notice> tick(long now) {
        List<Notice> out = new ArrayList<>();
        for (Data.Goods g : d.goods) {
            if (!g.isAuction()) {
                continue;
            }
            String s = g.status(now);
            if (!s.equals(g.announced)) {
                if ("1".equals(g.announced)) {
                    out.add(notice(g, "IN_AUCTION"));
                }
                if ("2".equals(s)) {
                    settle(g, now);
                    out.add(notice(g, "END_AUCTION"));
                }
                g.announced = s;
            }
            if ("0".equals(s)) {
                int left = (int) ((g.end - now + 999) / 1000);
                if (left >= 1 && left <= 10 && left != g.countdownSent) {
                    g.countdownSent = left;
                    out.add(new Notice(g.roomId, String.valueOf(left), null));
                }
            }
        }
        return out;
    }

    private Notice notice(Data.Goods g, String status) {
        Data.Member winner = d.member(g.topBidder);
        boolean end = "END_AUCTION".equals(status);
        Map<String, Object> ext = map(
                "auctionGoodsId", g.auctionId,
                "auctionGoodsStatus", status,
                "toRoomid", g.roomId,
                "offerPrice", end && winner == null ? "" : String.valueOf(g.price),
                "offerUserId", end && winner != null ? winner.userid : "",
                "offerUserName", end && winner != null ? winner.displayName() : "");
        return new Notice(d.systemRoomId, BackendServer.GSON.toJson(ext), ext);
    }

    /** An ended lot with a top bidder becomes the winner's unpaid auction order. */
    private void settle(Data.Goods g, long now) {
        Data.Member winner = d.member(g.topBidder);
        if (winner == null) {
            return;
        }
        for (Data.Order o : d.orders) {
            if (o.auction && o.auctionId.equals(g.auctionId)) {
                return;
            }
        }
        Data.Order o = newOrder(winner, g, 1, g.price, "", "", "", now);
        o.auction = true;
        o.charge(g.serviceMoneyRatio);
        Data.Message m = new Data.Message();
        m.messageId = d.newId();
        m.toUser = winner.userid;
        m.title = "拍卖成交通知";
        m.content = "您以￥" + g.price + "拍得" + g.nameShow + "，请尽快支付。";
        m.time = now;
        d.messages.add(m);
    }

    // ---------------------------------------------------------------- account

    private Map<String, Object> doLogin(Map<String, String> p) {
        Data.Member m = d.memberByPhone(a(p, 1));
        if (m == null || !m.password.equals(a(p, 2))) {
            return fail(1, "账号或密码错误");
        }
        return ok(memberJson(m));
    }

    private Map<String, Object> doRegister(Map<String, String> p) {
        String phone = a(p, 1).trim();
        String password = a(p, 2);
        if (phone.isEmpty() || password.isEmpty()) {
            return fail(1, "手机号和密码不能为空");
        }
        if (d.memberByPhone(phone) != null) {
            return fail(1, "该手机号已注册");
        }
        return ok(memberJson(newMember(phone, password, "", "")));
    }

    private Map<String, Object> doSetPassword(Map<String, String> p) {
        Data.Member m = d.memberByPhone(a(p, 1));
        if (m == null) {
            return fail(1, "该手机号未注册");
        }
        if (a(p, 2).isEmpty()) {
            return fail(1, "密码不能为空");
        }
        m.password = a(p, 2);
        return ok(map());
    }

    private Map<String, Object> doSnsReg(Map<String, String> p) {
        String openid = a(p, 1);
        String openType = a(p, 2);
        String phone = a(p, 3).trim();
        if (openid.isEmpty() || openType.isEmpty() || phone.isEmpty() || a(p, 4).isEmpty()) {
            return fail(1, "参数不完整");
        }
        if (d.memberByPhone(phone) != null) {
            return fail(1, "该手机号已注册，请直接绑定");
        }
        if (snsOwner(openType, openid) != null) {
            return fail(1, "该第三方账号已绑定其他用户");
        }
        Data.Member m = newMember(phone, a(p, 4), a(p, 5), a(p, 6));
        m.sns.add(sns(openType, openid));
        return ok(memberJson(m));
    }

    private Map<String, Object> doSnsBind(Map<String, String> p) {
        String openid = a(p, 1);
        String openType = a(p, 2);
        if (openid.isEmpty() || openType.isEmpty()) {
            return fail(1, "参数不完整");
        }
        Data.Member m = d.memberByPhone(a(p, 3));
        if (m == null || !m.password.equals(a(p, 4))) {
            return fail(1, "账号或密码错误");
        }
        Data.Member owner = snsOwner(openType, openid);
        if (owner != null && owner != m) {
            return fail(1, "该第三方账号已绑定其他用户");
        }
        if (owner == null) {
            m.sns.add(sns(openType, openid));
        }
        if (m.nickname.isEmpty() && !a(p, 5).isEmpty()) {
            m.nickname = a(p, 5);
        }
        if (m.avatar.isEmpty() && !a(p, 6).isEmpty()) {
            m.avatar = a(p, 6);
        }
        return ok(memberJson(m));
    }

    private Map<String, Object> updateUserinfo(Map<String, String> p) {
        Data.Member m = d.member(a(p, 1));
        if (m == null) {
            return fail(1, "用户不存在");
        }
        String value = a(p, 3).trim();
        if (value.isEmpty()) {
            return fail(1, "内容不能为空");
        }
        switch (a(p, 2)) {
            case "0":
                m.nickname = value;
                break;
            case "1":
                Data.Member other = d.memberByPhone(value);
                if (other != null && other != m) {
                    return fail(1, "该手机号已被使用");
                }
                m.phone = value;
                break;
            case "4":
                m.age = value;
                break;
            case "5":
                m.email = value;
                break;
            case "6":
                m.desc = value;
                break;
            default:
                return fail(1, "不支持修改该项");
        }
        return ok(map());
    }

    private Map<String, Object> modifyPwd(Map<String, String> p) {
        Data.Member m = d.member(a(p, 1));
        if (m == null || !m.password.equals(a(p, 2))) {
            return fail(1, "原密码错误");
        }
        if (a(p, 3).isEmpty()) {
            return fail(1, "新密码不能为空");
        }
        m.password = a(p, 3);
        return ok(map());
    }

    private Data.Member newMember(String phone, String password, String nickname, String avatar) {
        Data.Member m = new Data.Member();
        m.userid = d.newId();
        m.phone = phone;
        m.password = password;
        m.nickname = nickname;
        m.avatar = avatar;
        m.age = "";
        m.email = "";
        m.desc = "";
        m.contactuser = "";
        m.contactcall = "";
        m.address = "";
        m.yxtoken = UUID.randomUUID().toString().replace("-", "");
        d.members.add(m);
        return m;
    }

    private Data.Member snsOwner(String openType, String openid) {
        for (Data.Member m : d.members) {
            for (Data.Sns s : m.sns) {
                if (s.openType.equals(openType) && s.openid.equals(openid)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Data.Sns sns(String openType, String openid) {
        Data.Sns s = new Data.Sns();
        s.openType = openType;
        s.openid = openid;
        return s;
    }

    private static Map<String, Object> memberJson(Data.Member m) {
        return map("userid", m.userid, "yxtoken", m.yxtoken, "nickname", m.nickname, "phone", m.phone,
                "avatar", m.avatar, "age", m.age, "email", m.email, "desc", m.desc,
                "contactuser", m.contactuser, "contactcall", m.contactcall, "address", m.address);
    }

    // ---------------------------------------------------------------- home lists

    /** Companies with their latest period (live, else next upcoming, else last ended). */
    private Map<String, Object> companies(Map<String, String> p, long now) {
        String name = a(p, 1);
        String companyName = a(p, 2);
        String date = a(p, 3);
        String status = a(p, 4);
        List<Object> list = new ArrayList<>();
        for (Data.Company c : d.companies) {
            Data.Period last = latestPeriod(c.companyId, now);
            if (!name.isEmpty() && !contains(c.companyName, name) && !companyHasGoods(c.companyId, name)) {
                continue;
            }
            if (!companyName.isEmpty() && !contains(c.companyName, companyName)) {
                continue;
            }
            if (!date.isEmpty() && (last == null || !Data.fmt(d.periodStart(last.periodId)).startsWith(date))) {
                continue;
            }
            if (!status.isEmpty() && (last == null || !status.equals(d.periodStatus(last.periodId, now)))) {
                continue;
            }
            List<Object> types = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            if (last != null) {
                for (Data.Goods g : d.lots(last.periodId)) {
                    Data.GoodsType t = d.type(g.typeId);
                    if (t != null && !seen.contains(t.typeId)) {
                        seen.add(t.typeId);
                        types.add(map("auctionTypeId", t.typeId, "auctionTypeName", t.typeName, "auctionUrl", t.picUrl));
                    }
                }
            }
            list.add(map("companyId", c.companyId, "companyName", c.companyName, "desp", c.desp,
                    "avatar", c.avatar, "lastPeriodId", last == null ? "" : last.periodId,
                    "lastPeriodName", last == null ? "" : last.periodName, "auctionGoodsList", types));
        }
        return page(list, p);
    }

    private boolean companyHasGoods(String companyId, String name) {
        for (Data.Goods g : d.goods) {
            if (g.companyId.equals(companyId) && nameMatches(g, name)) {
                return true;
            }
        }
        return false;
    }

    private Data.Period latestPeriod(String companyId, long now) {
        Data.Period best = null;
        int bestRank = 3;
        long bestStart = 0;
        for (Data.Period per : d.periods) {
            if (!per.companyId.equals(companyId)) {
                continue;
            }
            String s = d.periodStatus(per.periodId, now);
            int rank = "0".equals(s) ? 0 : "1".equals(s) ? 1 : 2;
            long start = d.periodStart(per.periodId);
            boolean better = rank < bestRank
                    || rank == bestRank && (rank == 1 ? start < bestStart : start > bestStart);
            if (best == null || better) {
                best = per;
                bestRank = rank;
                bestStart = start;
            }
        }
        return best;
    }

    private Map<String, Object> goodsTypes(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Data.GoodsType top : d.goodsTypes) {
            List<Object> subs = new ArrayList<>();
            for (Data.GoodsType sub : top.subTypes) {
                subs.add(typeJson(sub, top.typeId, "2"));
            }
            Map<String, Object> t = typeJson(top, "0", "1");
            t.put("subTypes", subs);
            list.add(t);
        }
        return page(list, p);
    }

    private static Map<String, Object> typeJson(Data.GoodsType t, String pid, String level) {
        return map("pid", pid, "typeId", t.typeId, "typeName", t.typeName, "level", level,
                "picUrl", t.picUrl, "desc", t.desc);
    }

    /** Live periods in one group (Statue "0"), then upcoming ones grouped by start time (Statue "1"). */
    private Map<String, Object> periodGroups(Map<String, String> p, long now) {
        List<Data.Period> live = new ArrayList<>();
        List<Data.Period> upcoming = new ArrayList<>();
        for (Data.Period per : d.periods) {
            String s = d.periodStatus(per.periodId, now);
            if (!periodMatches(per, p, s)) {
                continue;
            }
            if ("0".equals(s)) {
                live.add(per);
            } else if ("1".equals(s)) {
                upcoming.add(per);
            }
        }
        live.sort(Comparator.comparingLong((Data.Period x) -> d.periodStart(x.periodId)).reversed());
        upcoming.sort(Comparator.comparingLong(x -> d.periodStart(x.periodId)));
        List<Object> groups = new ArrayList<>();
        if (!live.isEmpty()) {
            groups.add(group("0", "", live, now));
        }
        int i = 0;
        while (i < upcoming.size()) {
            long start = d.periodStart(upcoming.get(i).periodId);
            List<Data.Period> same = new ArrayList<>();
            while (i < upcoming.size() && d.periodStart(upcoming.get(i).periodId) == start) {
                same.add(upcoming.get(i++));
            }
            groups.add(group("1", Data.fmt(start), same, now));
        }
        return page(groups, p);
    }

    private boolean periodMatches(Data.Period per, Map<String, String> p, String status) {
        Data.Company c = d.company(per.companyId);
        String companyName = c == null ? "" : c.companyName;
        return (a(p, 1).isEmpty() || contains(per.periodName, a(p, 1)))
                && (a(p, 2).isEmpty() || contains(companyName, a(p, 2)))
                && (a(p, 3).isEmpty() || Data.fmt(d.periodStart(per.periodId)).startsWith(a(p, 3)))
                && (a(p, 4).isEmpty() || a(p, 4).equals(status));
    }

    private Map<String, Object> group(String statue, String msg, List<Data.Period> periods, long now) {
        List<Object> list = new ArrayList<>();
        for (Data.Period per : periods) {
            list.add(periodJson(per, now, null));
        }
        return map("Statue", statue, "Msg", msg, "List", list);
    }

    /** A period as HistoryGoodsInfo / ProductOnSellingInfo.BigGoods, with its lots. */
    private Map<String, Object> periodJson(Data.Period per, long now, String uid) {
        Data.Company c = d.company(per.companyId);
        List<Object> lots = new ArrayList<>();
        for (Data.Goods g : d.lots(per.periodId)) {
            lots.add(goodsJson(g, uid, now));
        }
        return map("periodId", per.periodId, "periodName", per.periodName,
                "periodStatus", d.periodStatus(per.periodId, now),
                "periodDate", Data.fmt(d.periodStart(per.periodId)), "periodDesc", per.periodDesc,
                "companyName", c == null ? "" : c.companyName, "companyAvatar", c == null ? "" : c.avatar,
                "picurl", per.picurl, "auctionGoodsList", lots);
    }

    private Map<String, Object> ads(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Data.Ad ad : d.ads) {
            list.add(map("adId", ad.adId, "title", ad.title, "adPic", ad.adPic,
                    "adUrl", ad.adUrl.startsWith("http") ? ad.adUrl : base + ad.adUrl, "content", ad.content));
        }
        return page(list, p);
    }

    /** Periods of a company (Param1) with the status Param2 ("" all), newest first. */
    private Map<String, Object> periodsOfCompany(Map<String, String> p, long now) {
        List<Data.Period> found = new ArrayList<>();
        for (Data.Period per : d.periods) {
            if (per.companyId.equals(a(p, 1))
                    && (a(p, 2).isEmpty() || a(p, 2).equals(d.periodStatus(per.periodId, now)))) {
                found.add(per);
            }
        }
        return page(periodList(found, now), p);
    }

    private List<Object> periodList(List<Data.Period> periods, long now) {
        periods.sort(Comparator.comparingLong((Data.Period x) -> d.periodStart(x.periodId)).reversed());
        List<Object> list = new ArrayList<>();
        for (Data.Period per : periods) {
            list.add(periodJson(per, now, null));
        }
        return list;
    }

    // ---------------------------------------------------------------- lots and goods

    /**
     * Lots filtered by name, companyId (or a period id, as one screen sends), typeid, date, status,
     * periodId, isTuan, pingXiang. With only Param1/Param2 (HistoryGoodsListActivity) Param1 is a
     * company name and the reply lists that company's periods.
     */
    private Map<String, Object> searchAuctions(Map<String, String> p, long now) {
        if (!p.containsKey("Param3")) {
            List<Data.Period> found = new ArrayList<>();
            for (Data.Period per : d.periods) {
                Data.Company c = d.company(per.companyId);
                if (a(p, 1).isEmpty() || c != null && contains(c.companyName, a(p, 1))) {
                    found.add(per);
                }
            }
            return page(periodList(found, now), p);
        }
        String companyId = a(p, 2);
        String date = a(p, 4);
        String status = a(p, 5);
        String periodId = a(p, 6);
        String isTuan = a(p, 7);
        List<Data.Goods> found = new ArrayList<>();
        for (Data.Goods g : d.goods) {
            if (g.isAuction()
                    && nameMatches(g, a(p, 1))
                    && (companyId.isEmpty() || companyId.equals(g.companyId) || companyId.equals(g.periodId))
                    && typeMatches(g, a(p, 3))
                    && (date.isEmpty() || Data.fmt(g.start).startsWith(date))
                    && (status.isEmpty() || status.equals(g.status(now)))
                    && (periodId.isEmpty() || periodId.equals(g.periodId))
                    && saleMode(g, isTuan)
                    && phaseMatches(g, a(p, 8))) {
                found.add(g);
            }
        }
        found.sort(Comparator.comparingLong((Data.Goods g) -> -d.periodStart(g.periodId))
                .thenComparing(g -> g.periodId)
                .thenComparingInt(g -> g.goodsIndex));
        return page(goodsList(found, "", now), p);
    }

    /** Fixed-price, group-buy and exhibition goods; IsTuan "1" fixed price, "2" group buy, "3" not for sale. */
    private Map<String, Object> searchGoods(Map<String, String> p, long now) {
        String isTuan = a(p, 6);
        List<Data.Goods> found = new ArrayList<>();
        for (Data.Goods g : d.goods) {
            Data.Company c = d.company(g.companyId);
            Data.Exhibition e = d.exhibition(g.exhibitionId);
            if (!g.isAuction()
                    && nameMatches(g, a(p, 1))
                    && (a(p, 2).isEmpty() || c != null && contains(c.companyName, a(p, 2)))
                    && (a(p, 3).isEmpty() || e != null && contains(e.exhName, a(p, 3)))
                    && typeMatches(g, a(p, 4))
                    && (a(p, 5).isEmpty() || a(p, 5).equals(g.status(now)))
                    && saleMode(g, isTuan)
                    && phaseMatches(g, a(p, 7))) {
                found.add(g);
            }
        }
        return page(goodsList(newestFirst(found), "", now), p);
    }

    private Map<String, Object> exhibitions(Map<String, String> p) {
        List<Data.Exhibition> found = new ArrayList<>();
        for (Data.Exhibition e : d.exhibitions) {
            if (a(p, 1).isEmpty() || contains(e.exhName, a(p, 1))) {
                found.add(e);
            }
        }
        found.sort(Comparator.comparingLong((Data.Exhibition e) -> e.begin).reversed());
        List<Object> list = new ArrayList<>();
        for (Data.Exhibition e : found) {
            list.add(map("exhId", e.exhId, "exhName", e.exhName, "organizer", e.organizer,
                    "address", e.address, "beginDate", Data.fmt(e.begin), "endDate", Data.fmt(e.end),
                    "exhDesp", e.exhDesp, "headPic", e.headPic, "city", e.city));
        }
        return page(list, p);
    }

    /** Goods of an exhibition. IsTuan: "1" fixed price, "2" group buy, "3" not for sale. */
    private Map<String, Object> exhibitionGoods(Map<String, String> p, long now) {
        String isTuan = a(p, 3);
        List<Data.Goods> found = new ArrayList<>();
        for (Data.Goods g : d.goods) {
            if (!g.isAuction() && !g.exhibitionId.isEmpty()
                    && (a(p, 1).isEmpty() || a(p, 1).equals(g.exhibitionId))
                    && typeMatches(g, a(p, 2))
                    && saleMode(g, isTuan)
                    && phaseMatches(g, a(p, 4))
                    && nameMatches(g, a(p, 5))) {
                found.add(g);
            }
        }
        return page(goodsList(newestFirst(found), "", now), p);
    }

    private Map<String, Object> goodsDetail(Map<String, String> p, long now) {
        Data.Goods g = d.goods(a(p, 1));
        if (g == null) {
            return fail(1, "商品不存在");
        }
        return ok(map("auctionGoods", goodsJson(g, a(p, 2), now)));
    }

    private Map<String, Object> offerPrice(Map<String, String> p, long now) {
        Data.Member m = d.member(a(p, 1));
        if (m == null) {
            return fail(1, "请先登录");
        }
        Data.Goods g = d.goods(a(p, 2));
        if (g == null || !g.isAuction()) {
            return fail(1, "拍品不存在");
        }
        String s = g.status(now);
        if ("1".equals(s)) {
            return fail(1, "拍卖未开始");
        }
        if ("2".equals(s)) {
            return fail(1, "拍卖已结束");
        }
        int offer;
        try {
            offer = Integer.parseInt(a(p, 3).trim());
        } catch (NumberFormatException e) {
            return fail(2, "出价错误");
        }
        if (offer <= g.price) {
            return fail(2, "出价已被超越，当前价格￥" + g.price);
        }
        int step = step(g.price);
        if ((offer - g.price) % step != 0) {
            return fail(2, "加价幅度需为" + step + "的整数倍，当前价格￥" + g.price);
        }
        g.price = offer;
        g.topBidder = m.userid;
        return ok(map("auctionId", g.auctionId, "price", String.valueOf(offer), "userId", m.userid), "出价成功");
    }

    /** Bid step for a current price (the same table as the app's keypad). */
    static int step(int price) {
        if (price < 500) {
            return 10;
        } else if (price < 1000) {
            return 20;
        } else if (price < 5000) {
            return 50;
        } else if (price < 10000) {
            return 100;
        } else if (price < 20000) {
            return 200;
        } else if (price < 50000) {
            return 500;
        } else if (price < 100000) {
            return 1000;
        }
        return 2000;
    }

    private List<Object> goodsList(List<Data.Goods> goods, String uid, long now) {
        List<Object> list = new ArrayList<>();
        for (Data.Goods g : goods) {
            list.add(goodsJson(g, uid, now));
        }
        return list;
    }

    private static List<Data.Goods> newestFirst(List<Data.Goods> goods) {
        goods.sort(Comparator.comparingLong((Data.Goods g) -> g.postTime).reversed());
        return goods;
    }

    /**
     * One goods record with the fields of GoodsInfo, MyFavInfo, HistoryGoodsInfo.Goods and
     * ProductOnSellingInfo.Goods (roomId and roomid both; numbers the int fields parse).
     */
    private Map<String, Object> goodsJson(Data.Goods g, String uid, long now) {
        Data.Company c = d.company(g.companyId);
        Data.GoodsType t = d.type(g.typeId);
        Data.Exhibition e = d.exhibition(g.exhibitionId);
        Data.Member bidder = d.member(g.topBidder);
        List<Object> attach = new ArrayList<>();
        for (int i = 0; i < g.pics.size(); i++) {
            attach.add(map("type", "1", "attach_id", g.auctionId + "-" + (i + 1), "content_url", g.pics.get(i)));
        }
        long time = g.isAuction() ? g.start : g.postTime;
        Map<String, Object> j = map(
                "roomId", g.roomId,
                "roomid", g.roomId,
                "auctionId", g.auctionId,
                "auctionName", g.auctionName,
                "nameShow", g.nameShow,
                "goodsCount", g.isAuction() ? String.valueOf(d.lots(g.periodId).size()) : "1",
                "goodsIndex", g.isAuction() ? g.goodsIndex : 1,
                "price", String.valueOf(g.price),
                "priceMin", String.valueOf(g.priceMin),
                "stepPrice", String.valueOf(step(g.price)),
                "tuanPrice", g.tuanPrice,
                "tuanNum", g.tuanNum,
                "storeNum", g.storeNum,
                "totalNum", String.valueOf(g.totalNum),
                "postTime", Data.fmt(time),
                "saleDate", Data.fmt(time),
                "productPhase", g.productPhase,
                "productPhaseOther", g.productPhaseOther,
                "attachment_num", String.valueOf(attach.size()),
                "isAuction", g.isAuction() ? YES : NO,
                "isCollection", g.isAuction() || "1".equals(g.exhibitionGoodsStatus) ? NO : YES,
                "isShow", g.exhibitionId.isEmpty() ? NO : YES,
                "exhibitionInfoId", g.exhibitionId,
                "exhibitionInfoName", e == null ? "" : e.exhName,
                "exhibitionGoodsStatus", g.exhibitionGoodsStatus,
                "commpanyId", g.companyId,
                "commpanyName", c == null ? "" : c.companyName,
                "auctionTypeId", g.typeId,
                "auctionTypeName", t == null ? "" : t.typeName,
                "auctionPeriod", g.periodId,
                "grade", g.grade,
                "headPic", g.headPic,
                "isFav", isFav(uid, g.auctionId) ? "1" : "0",
                "currentStatus", g.status(now),
                "year", g.year,
                "spec", g.spec,
                "size", g.size,
                "weight", g.weight,
                "material", g.material,
                "defectDescribe", g.defectDescribe,
                "desp", g.desp,
                "serviceMoneyRatio", String.valueOf(g.serviceMoneyRatio),
                "user", map("userId", bidder == null ? "" : bidder.userid,
                        "userName", bidder == null ? "" : bidder.displayName(),
                        "userAvatar", bidder == null ? "" : bidder.avatar),
                "attach_list", attach);
        return j;
    }

    private boolean isFav(String uid, String auctionId) {
        for (Data.Favourite f : d.favourites) {
            if (f.uid.equals(uid) && f.auctionId.equals(auctionId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean nameMatches(Data.Goods g, String name) {
        return name.isEmpty() || contains(g.nameShow, name) || contains(g.auctionName, name);
    }

    /** A sub-type id matches itself; a top-level type id matches all of its sub-types. */
    private boolean typeMatches(Data.Goods g, String typeId) {
        if (typeId.isEmpty() || typeId.equals(g.typeId)) {
            return true;
        }
        Data.GoodsType t = d.type(g.typeId);
        return t != null && t.parent != null && t.parent.typeId.equals(typeId);
    }

    private static boolean phaseMatches(Data.Goods g, String phase) {
        return phase.isEmpty() || phase.equals(g.productPhase);
    }

    /** code: "" all, "1" fixed price (for sale, no group price), "2" group buy, "3" not for sale. */
    private static boolean saleMode(Data.Goods g, String code) {
        boolean notForSale = "1".equals(g.exhibitionGoodsStatus);
        boolean tuan = !g.tuanPrice.isEmpty();
        switch (code) {
            case "":
                return true;
            case "1":
                return !notForSale && !tuan;
            case "2":
                return !notForSale && tuan;
            case "3":
                return notForSale;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- comments

    private Map<String, Object> searchComments(Map<String, String> p) {
        List<Data.Comment> found = new ArrayList<>();
        for (Data.Comment c : d.comments) {
            if (c.auctionId.equals(a(p, 1))) {
                found.add(c);
            }
        }
        found.sort(Comparator.comparingLong((Data.Comment c) -> c.time).reversed());
        List<Object> list = new ArrayList<>();
        for (Data.Comment c : found) {
            Data.Member m = d.member(c.userId);
            String avatar = m == null || m.avatar.isEmpty() ? ""
                    : m.avatar.startsWith("http") ? m.avatar : base + m.avatar;
            list.add(map("cid", c.cid, "content", c.content, "postTime", Data.fmt(c.time), "level", c.level,
                    "user", map("userId", m == null ? "0" : m.userid,
                            "userName", m == null ? c.staffName : m.displayName(),
                            "userAvatar", avatar, "isAppUser", m == null ? "0" : "1")));
        }
        return page(list, p);
    }

    /** A question under a goods item, or (with an order id in Param5) the rating of a paid order. */
    private Map<String, Object> comment(Map<String, String> p, long now) {
        Data.Member m = d.member(a(p, 1));
        if (m == null) {
            return fail(1, "请先登录");
        }
        String auctionId = a(p, 2);
        String level = a(p, 4).trim();
        String orderId = a(p, 5);
        Data.Order o = null;
        if (!orderId.isEmpty()) {
            o = d.order(orderId);
            if (o == null || !o.uid.equals(m.userid) || !PAID.equals(o.payStatus)) {
                return fail(1, "订单不能评价");
            }
            if ("1".equals(o.commentStatus)) {
                return fail(1, "订单已评价");
            }
            auctionId = o.auctionId;
        }
        if (d.goods(auctionId) == null) {
            return fail(1, "商品不存在");
        }
        Data.Comment c = new Data.Comment();
        c.cid = d.newId();
        c.auctionId = auctionId;
        c.userId = m.userid;
        c.content = a(p, 3);
        c.level = level.matches("\\d+") ? level : "0";
        c.time = now;
        d.comments.add(c);
        if (o != null) {
            o.commentStatus = "1";
        }
        return ok(map("cid", c.cid));
    }

    private Map<String, Object> deleteComment(Map<String, String> p) {
        for (Data.Comment c : d.comments) {
            if (c.cid.equals(a(p, 2))) {
                if (!c.userId.equals(a(p, 1))) {
                    return fail(1, "只能删除自己的评论");
                }
                d.comments.remove(c);
                return ok(map());
            }
        }
        return fail(1, "评论不存在");
    }

    // ---------------------------------------------------------------- news

    private Map<String, Object> newsTypes(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Data.NewsType t : d.newsTypes) {
            list.add(map("typeId", t.typeId, "typeName", t.typeName));
        }
        return page(list, p);
    }

    /** Articles of type Param1 (all when empty); the page also goes to a top-level "data" array. */
    private Map<String, Object> news(Map<String, String> p) {
        List<Data.News> found = new ArrayList<>();
        for (Data.News n : d.news) {
            if (a(p, 1).isEmpty() || a(p, 1).equals(n.type)) {
                found.add(n);
            }
        }
        found.sort(Comparator.comparingLong((Data.News n) -> n.time).reversed());
        List<Object> list = new ArrayList<>();
        for (Data.News n : found) {
            list.add(map("newid", n.newid, "postTime", Data.fmt(n.time), "title", n.title, "type", n.type,
                    "picture", n.picture, "desp", n.desp));
        }
        Map<String, Object> reply = page(list, p);
        @SuppressWarnings("unchecked")
        Map<String, Object> body = (Map<String, Object>) reply.get("body");
        reply.put("data", body.get("resultlist"));
        return reply;
    }

    // ---------------------------------------------------------------- favourites, address

    /** Param3 "1" adds, "0" removes. */
    private Map<String, Object> favUnfav(Map<String, String> p, long now) {
        Data.Goods g = d.goods(a(p, 1));
        Data.Member m = d.member(a(p, 2));
        if (g == null || m == null || !("1".equals(a(p, 3)) || "0".equals(a(p, 3)))) {
            return fail(1, "收藏失败");
        }
        boolean add = "1".equals(a(p, 3));
        if (add && !isFav(m.userid, g.auctionId)) {
            Data.Favourite f = new Data.Favourite();
            f.uid = m.userid;
            f.auctionId = g.auctionId;
            f.time = now;
            d.favourites.add(f);
        } else if (!add) {
            d.favourites.removeIf(f -> f.uid.equals(m.userid) && f.auctionId.equals(g.auctionId));
        }
        return ok(map("isFav", add ? "1" : "0"));
    }

    private Map<String, Object> favourites(Map<String, String> p, long now) {
        List<Data.Favourite> found = new ArrayList<>();
        for (Data.Favourite f : d.favourites) {
            if (f.uid.equals(a(p, 1)) && d.goods(f.auctionId) != null) {
                found.add(f);
            }
        }
        found.sort(Comparator.comparingLong((Data.Favourite f) -> f.time).reversed());
        List<Object> list = new ArrayList<>();
        for (Data.Favourite f : found) {
            list.add(goodsJson(d.goods(f.auctionId), f.uid, now));
        }
        return page(list, p);
    }

    private Map<String, Object> updateAddress(Map<String, String> p) {
        Data.Member m = d.member(a(p, 1));
        if (m == null) {
            return fail(1, "用户不存在");
        }
        if (a(p, 2).trim().isEmpty() || a(p, 3).trim().isEmpty() || a(p, 4).trim().isEmpty()) {
            return fail(1, "地址、联系人和电话不能为空");
        }
        m.address = a(p, 2).trim();
        m.contactuser = a(p, 3).trim();
        m.contactcall = a(p, 4).trim();
        return ok(map());
    }

    // ---------------------------------------------------------------- orders

    /** Param2: "" all, "1" unpaid, "2" paid, "3" cancelled. */
    private Map<String, Object> orders(Map<String, String> p) {
        String want = a(p, 2);
        String payStatus = "1".equals(want) ? UNPAID : "2".equals(want) ? PAID : "3".equals(want) ? CANCELLED : "";
        List<Data.Order> found = new ArrayList<>();
        for (Data.Order o : d.orders) {
            if (o.uid.equals(a(p, 1)) && (payStatus.isEmpty() || payStatus.equals(o.payStatus))) {
                found.add(o);
            }
        }
        found.sort(Comparator.comparingLong((Data.Order o) -> o.time).reversed());
        List<Object> list = new ArrayList<>();
        for (Data.Order o : found) {
            list.add(orderJson(o));
        }
        return page(list, p);
    }

    private Map<String, Object> orderJson(Data.Order o) {
        Data.Goods g = d.goods(o.auctionId);
        return map("auctionId", o.auctionId,
                "auctionName", g == null ? "" : g.nameShow,
                "orderId", o.orderId,
                "orderCode", orderCode(o),
                "orderDesc", (o.auction ? "拍品订单：" : "商品订单：") + (g == null ? "" : g.nameShow) + " x" + o.buynum,
                "payStatus", o.payStatus,
                "isAuction", o.auction ? YES : NO,
                "postTime", Data.fmt(o.time),
                "picUrl", g == null ? "" : g.headPic,
                "price", o.serviceMoney.add(BigDecimal.valueOf(o.price)).toPlainString(),
                "buynum", String.valueOf(o.buynum),
                "contactUser", o.contactUser,
                "contactCall", o.contactCall,
                "address", o.address,
                "commentStatus", o.commentStatus,
                "expressName", o.expressName,
                "expressNum", o.expressNum,
                "receiptStatus", o.receiptStatus,
                "payType", o.payType,
                "serviceMoneyRatio", String.valueOf(o.serviceMoneyRatio),
                "serviceMoneyToTrusts", o.serviceMoney.toPlainString());
    }

    private static String orderCode(Data.Order o) {
        return "HC" + Data.fmt(o.time).substring(0, 10).replace("-", "") + o.orderId;
    }

    private Data.Order ownOrder(Map<String, String> p) {
        Data.Order o = d.order(a(p, 2));
        return o != null && o.uid.equals(a(p, 1)) ? o : null;
    }

    /** Only the owner's unpaid goods order; auction orders are refused. Stock goes back. */
    private Map<String, Object> cancelOrder(Map<String, String> p) {
        Data.Order o = ownOrder(p);
        if (o == null) {
            return fail(1, "订单不存在");
        }
        if (o.auction) {
            return fail(1, "拍品订单不允许取消，请与管理员联系");
        }
        if (!UNPAID.equals(o.payStatus)) {
            return fail(1, "只能取消待支付的订单");
        }
        o.payStatus = CANCELLED;
        Data.Goods g = d.goods(o.auctionId);
        if (g != null) {
            g.storeNum += o.buynum;
        }
        return ok(map());
    }

    private Map<String, Object> confirmReceipt(Map<String, String> p) {
        Data.Order o = ownOrder(p);
        if (o == null) {
            return fail(1, "订单不存在");
        }
        if (!PAID.equals(o.payStatus) || !"已发货".equals(o.receiptStatus)) {
            return fail(1, "订单尚未发货");
        }
        o.receiptStatus = "已签收";
        return ok(map());
    }

    /** Param1 uid, Param2 goods id, Param3 buynum, Param4 contact, Param5 phone, Param6 address. */
    private Map<String, Object> createOrder(Map<String, String> p, long now) {
        Data.Member m = d.member(a(p, 1));
        if (m == null) {
            return fail(1, "请先登录");
        }
        Data.Goods g = d.goods(a(p, 2));
        if (g == null) {
            return fail(1, "商品不存在");
        }
        if (g.isAuction()) {
            return fail(1, "拍品需竞拍购买");
        }
        if ("1".equals(g.exhibitionGoodsStatus)) {
            return fail(1, "非卖品不能购买");
        }
        if (g.storeNum <= 0) {
            return fail(1, "已售罄");
        }
        int buynum;
        try {
            buynum = Integer.parseInt(a(p, 3).trim());
        } catch (NumberFormatException e) {
            return fail(1, "购买数量错误");
        }
        if (buynum < 1) {
            return fail(1, "购买数量错误");
        }
        if (buynum > g.storeNum) {
            return fail(1, "库存不足，剩余" + g.storeNum + "件");
        }
        int unit = g.tuanPrice.isEmpty() ? g.price : Integer.parseInt(g.tuanPrice);
        g.storeNum -= buynum;
        Data.Order o = newOrder(m, g, buynum, unit * buynum, a(p, 4), a(p, 5), a(p, 6), now);
        return ok(map("orderId", o.orderId, "orderCode", orderCode(o), "price", String.valueOf(o.price)));
    }

    private Data.Order newOrder(Data.Member m, Data.Goods g, int buynum, int price,
                                String contactUser, String contactCall, String address, long now) {
        Data.Order o = new Data.Order();
        o.orderId = d.newId();
        o.uid = m.userid;
        o.auctionId = g.auctionId;
        o.buynum = buynum;
        o.price = price;
        o.payStatus = UNPAID;
        o.receiptStatus = "支付后发货";
        o.contactUser = contactUser.isEmpty() ? m.contactuser : contactUser;
        o.contactCall = contactCall.isEmpty() ? m.contactcall : contactCall;
        o.address = address.isEmpty() ? m.address : address;
        o.time = now;
        d.orders.add(o);
        return o;
    }

    /** Param1 uid, Param2 orderId, Param3 payType: the owner's unpaid order becomes paid, to ship. */
    private Map<String, Object> payOrder(Map<String, String> p) {
        Data.Order o = ownOrder(p);
        if (o == null) {
            return fail(1, "订单不存在");
        }
        if (!UNPAID.equals(o.payStatus)) {
            return fail(1, "订单不是待支付状态");
        }
        if (!pay.PayService.isPaid()) {
            return fail(1, "支付未完成");
        }
        o.payStatus = PAID;
        o.receiptStatus = "待发货";
        o.payType = a(p, 3);
        return ok(map("orderId", o.orderId, "payStatus", o.payStatus));
    }

    // ---------------------------------------------------------------- feedback, messages

    private Map<String, Object> feedback(Map<String, String> p, long now) {
        Data.Member m = d.member(a(p, 1));
        if (m == null) {
            return fail(1, "请先登录");
        }
        if (a(p, 2).trim().isEmpty() || a(p, 3).trim().isEmpty()) {
            return fail(1, "标题和内容不能为空");
        }
        Data.Feedback f = new Data.Feedback();
        f.uid = m.userid;
        f.title = a(p, 2);
        f.content = a(p, 3);
        f.time = now;
        d.feedbacks.add(f);
        return ok(map());
    }

    /** Broadcast messages and the user's own, with the user's read flag; nobody logged in: none. */
    private Map<String, Object> messages(Map<String, String> p) {
        String uid = a(p, 1);
        List<Data.Message> found = new ArrayList<>();
        if (d.member(uid) != null) {
            for (Data.Message m : d.messages) {
                if (m.toUser.isEmpty() || m.toUser.equals(uid)) {
                    found.add(m);
                }
            }
        }
        found.sort(Comparator.comparingLong((Data.Message m) -> m.time).reversed());
        List<Object> list = new ArrayList<>();
        for (Data.Message m : found) {
            list.add(map("messageId", m.messageId, "title", m.title, "content", m.content,
                    "hasRead", m.readBy.contains(uid) ? "1" : "0", "postTime", Data.fmt(m.time)));
        }
        return page(list, p);
    }

    private Map<String, Object> messageRead(Map<String, String> p) {
        String uid = a(p, 1);
        for (Data.Message m : d.messages) {
            if (m.messageId.equals(a(p, 2)) && d.member(uid) != null
                    && (m.toUser.isEmpty() || m.toUser.equals(uid))) {
                m.readBy.add(uid);
                return ok(map());
            }
        }
        return fail(1, "消息不存在");
    }

    // ---------------------------------------------------------------- envelope helpers

    /** Param i, "" when not sent. */
    private static String a(Map<String, String> p, int i) {
        String v = p.get("Param" + i);
        return v == null ? "" : v;
    }

    private static boolean contains(String text, String term) {
        return text != null && text.toLowerCase().contains(term.trim().toLowerCase());
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> head(int status, String msg, int total, int rows) {
        return map("status", status, "msg", msg, "total", total,
                "totalPages", rows > 0 ? (total + rows - 1) / rows : 0, "rows", rows);
    }

    static Map<String, Object> ok(Map<String, Object> body) {
        return ok(body, "成功");
    }

    static Map<String, Object> ok(Map<String, Object> body, String msg) {
        return map("head", head(0, msg, 0, 100), "body", body);
    }

    /** A failure; the body still holds an empty resultlist for list readers. */
    static Map<String, Object> fail(int status, String msg) {
        return map("head", head(status, msg, 0, 100), "body", map("resultlist", Collections.emptyList()));
    }

    /** One page (page 1-based, rows) of a list, in body.resultlist. */
    private static Map<String, Object> page(List<Object> all, Map<String, String> p) {
        int page = intParam(p, "page", 1);
        int rows = intParam(p, "rows", 100);
        if (page < 1) {
            page = 1;
        }
        if (rows < 1) {
            rows = 100;
        }
        int from = (int) Math.min((long) (page - 1) * rows, all.size());
        int to = Math.min(from + rows, all.size());
        return map("head", head(0, "成功", all.size(), rows),
                "body", map("resultlist", new ArrayList<>(all.subList(from, to))));
    }

    private static int intParam(Map<String, String> p, String key, int dflt) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
