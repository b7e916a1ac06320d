// Backend replacement: credits per user (check / consume an action's price, the chat check, top-up by a
// store purchase, each purchase credited once), subscriptions (VIP) and the Facebook share that makes a
// user ads-free.
'use strict';

// price of each action the app checks or consumes (BuyMoreDialog: COST_ADD_FRIEND 150, COST_CHAT 50)
const PRICES = { add_friends: 150, chat: 50, init_chat: 50, roulette: 10, video_call: 50 };
// credits of each pack of BuyCreditsActivity
const PACKS = { credit_1: 100, credit_2: 250, credit_3: 500, credit_4: 1000, credit_5: 2500, credit_6: 5000, credit_7: 10000 };

module.exports = function (ctx) {
    const be = require('./backend_core')(ctx);
    const db = ctx.db;
    const s = be.str;
    const parse = v => { if (v && typeof v === 'object') return v; try { return JSON.parse(v); } catch (e) { return null; } };

    // a chat with a friend, or one already paid for, costs nothing
    function price(me, action, opponent) {
        if ((action === 'chat' || action === 'init_chat') && opponent &&
            (be.friendshipStatus(me._id, opponent) === 'IS_FRIEND' || (me.chatsPaid || {})[opponent])) return 0;
        return PRICES[action] === undefined ? null : PRICES[action];
    }

    be.route('POST', '/credits/check', (req, res) => {
        const me = be.authAs(req, res, s(req.body.userId));
        if (!me) return;
        const action = s(req.body.action);
        const cost = price(me, action, s(req.body.opponent));
        if (cost === null) return be.fail(res, 422, 'UNKNOWN_ACTION');
        be.json(res, 200, { success: (me.credits || 0) >= cost, action, cost, credits: me.credits || 0 });
    });

    be.route('POST', '/credits/consume', (req, res) => {
        const me = be.authAs(req, res, s(req.body.userId));
        if (!me) return;
        const action = s(req.body.action), opponent = s(req.body.opponent);
        const cost = price(me, action, opponent);
        if (cost === null) return be.fail(res, 422, 'UNKNOWN_ACTION');
        if ((me.credits || 0) < cost) return be.fail(res, 409, 'NOT_ENOUGH_CREDITS');
        me.credits = (me.credits || 0) - cost;
        if (action === 'init_chat' && opponent) me.chatsPaid = Object.assign(me.chatsPaid || {}, { [opponent]: true });
        be.save();
        ctx.log('backend credits', me._id, action, -cost, '=', me.credits);
        be.json(res, 200, { success: true, action, cost, creditsLeft: me.credits });
    });

    be.route('POST', '/credits/checkChat', (req, res) => {
        const me = be.authAs(req, res, s(req.body.user_id));
        if (!me) return;
        const cost = price(me, 'chat', s(req.body.receiver_id));
        be.json(res, 200, { success: (me.credits || 0) >= cost, cost, credits: me.credits || 0 });
    });

    // purchaseInfo: the store's purchase data (JSON: productId, purchaseToken / orderId, purchaseState)
    be.route('POST', '/credits/topup', (req, res) => {
        const b = req.body;
        const me = be.authAs(req, res, s(b.userId));
        if (!me) return;
        const item = s(b.creditsItem), p = parse(b.purchaseInfo);
        const token = p && s(p.purchaseToken || p.orderId);
        if (!PACKS[item] || !p || !token || (p.productId && p.productId !== item) || (p.purchaseState && p.purchaseState !== 0)) {
            return be.fail(res, 422, 'INVALID_PURCHASE');
        }
        if (db.purchases[token] && db.purchases[token] !== me._id) return be.fail(res, 409, 'PURCHASE_USED');
        if (!db.purchases[token]) {
            db.purchases[token] = me._id;
            me.credits = (me.credits || 0) + PACKS[item];
            be.save();
            ctx.log('backend credits', me._id, item, '+' + PACKS[item], '=', me.credits);
        }
        be.json(res, 200, { success: true, creditsLeft: me.credits });
    });

    function owner(req, res) {
        const me = be.authAs(req, res, s(req.body._id));
        if (me && !be.confirms(me, req.body)) { be.fail(res, 403, 'INVALID_CREDENTIALS'); return null; }
        return me;
    }

    // receipt: {data: purchase data, signature}
    be.route('POST', '/users-auth/storeSubscription', (req, res) => {
        const me = owner(req, res);
        if (!me) return;
        const receipt = parse(req.body.receipt) || {};
        const data = parse(receipt.data);
        const token = data && s(data.purchaseToken || data.orderId);
        if (!data || !token || !/_vip_/.test(s(data.productId)) || (data.purchaseState && data.purchaseState !== 0)) {
            return be.json(res, 200, { success: 'fail', message: 'INVALID_RECEIPT' });
        }
        if (db.purchases[token] && db.purchases[token] !== me._id) return be.json(res, 200, { success: 'fail', message: 'PURCHASE_USED' });
        db.purchases[token] = me._id;
        Object.assign(me, { vip: true, subscription: { provider: s(req.body.subscription_provider), productId: data.productId, token } });
        be.save();
        ctx.log('backend subscription', me._id, data.productId);
        be.json(res, 200, { success: 'ok', vip: true });
    });

    be.route('POST', '/users-auth/removeSubscription', (req, res) => {
        const me = be.authAs(req, res, s(req.body.userId));
        if (!me) return;
        Object.assign(me, { vip: false, subscription: null });
        be.save();
        be.json(res, 200, { success: 'ok', vip: false });
    });

    be.route('POST', '/users-auth/shareFB', (req, res) => {
        const me = owner(req, res);
        if (!me) return;
        const receipt = parse(req.body.receipt) || {};
        me.adsFree = true;
        me.shareFB = { postId: s(receipt.postId), time: Date.now() };
        be.save();
        ctx.log('backend shareFB', me._id, 'ads-free');
        be.json(res, 200, { success: 'ok', adsFree: true });
    });
};
