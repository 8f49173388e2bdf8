'use strict';
// Stand-in for the app's backend: JSON API, uploads, images, small pages and a socket.io 2 room channel.
const http = require('http'), fs = require('fs'), crypto = require('crypto');
const S = JSON.parse(fs.readFileSync(__dirname + '/seed.json', 'utf8'));
const PORT = +process.env.PORT || 8765, TIMEOUT = (+process.env.ROOM_TIMEOUT || 60) * 1000;
const MIN = 60000, DAY = 86400000, T0 = Date.now(), PHOTO_PRICE = 1000, SAGAWA_FEE = 500;
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==', 'base64');
let seq = 1000, B = '';
const nid = () => ++seq, tok = () => crypto.randomBytes(16).toString('hex');
const tokens = {}, files = {}, uploads = {}, reviews = [], pushTokens = {}, purchases = [];

const tk = ms => new Date(ms).toLocaleString('sv-SE', { timeZone: 'Asia/Tokyo' });
const day = ms => tk(ms).slice(0, 10), hm = ms => tk(ms).slice(11, 16);
const fmt = n => Math.floor(n).toLocaleString('en-US');
const U = p => (p && p[0] === '/' ? B + p : p || '');
const find = (list, id) => list.find(x => id != null && String(x.id) === String(id));
const M = id => find(S.members, id), T = id => find(S.talents, id), R = id => find(S.rooms, id), E = id => find(S.events, id), G = id => find(S.gifts, id);
const fail = o => { throw Object.assign({ is_success: false }, o); };

for (const e of S.events) {
  e.from = T0 + e.from_day * DAY; e.to = T0 + e.to_day * DAY;
  for (const s of e.broadcasts) Object.assign(s, { event_id: e.id, start: T0 + s.start_min * MIN, end: T0 + s.end_min * MIN });
}
const slots = () => S.events.flatMap(e => e.broadcasts);
const slot = id => find(slots(), id);
for (const t of S.talents) Object.assign(t, { bgs: [], status: {}, hidden: !!t.hidden });
for (const m of S.members) Object.assign(m, { photos: {}, status: {} });
for (const r of S.rooms) {
  const s = slot(r.broadcast_id) || { charge_type: 'free', spend_point: 0, charge_interval_minute: 1 };
  Object.assign(r, { started: T0 + r.started_min * MIN, ended: r.ended_min == null ? null : T0 + r.ended_min * MIN, end_reason: r.ended_min == null ? '' : 'broadcast_ended',
    hb: null, muted: false, portrait: false, radio_img: '', chats: [], users: [], paid: {}, mails: {}, read: false,
    charge_type: s.charge_type, spend_point: s.spend_point, charge_interval_minute: s.charge_interval_minute });
  r.gifts = (r.gifts || []).map(g => giftLog(r, M(g.member_id), G(g.gift_id), g.count, g.text || '', r.started + MIN));
}

const live = t => S.rooms.find(r => r.talent_id == t.id && !r.ended);
const nextSlot = t => slots().filter(s => s.talent_id == t.id && s.end > Date.now() && !S.rooms.some(r => r.broadcast_id == s.id)).sort((a, b) => a.start - b.start)[0];
const active = r => r.users.filter(u => !u.left && Date.now() - u.hb < TIMEOUT);
const viewers = r => new Set(active(r).map(u => u.member_id || u.anon)).size;
const isMens = q => q.is_mens === '0';
const shown = (t, q) => !t.hidden && (q.is_mens == null || t.mens === isMens(q));
const who = b => M(tokens[b.login_token]);
const need = b => who(b) || fail({ error: 'login_required' });
const needTalent = b => { const m = need(b), t = T(m.talent_id); return t ? [m, t] : fail({ error: 'not_a_talent' }); };
const myRoom = b => { const [, t] = needTalent(b), r = R(b.vcr_id); return r && r.talent_id == t.id ? r : fail({ error: 'room_not_found' }); };
const talentKey = q => { const k = q.talent_code || q.talent_id; return S.talents.find(t => String(t.id) === String(k) || t.code === k); };
const page = (list, q, per = 30) => { const p = Math.max(+q.page || 1, 1), n = +q.per_page || per; return list.slice((p - 1) * n, p * n); };

function giftLog(r, m, g, count, text, time = Date.now()) {
  const e = E(r.event_id), v = g.spend_point * count * (g.type === 'smile' ? (e && e.smile_effect || 100) / 100 : 1);
  return { id: nid(), member_id: m.id, gift_id: g.id, count, text, time, value: v, smiles: g.type === 'smile' ? g.spend_point * count : 0,
    points: g.type === 'smile' ? 0 : g.spend_point * count, status: g.request ? null : 'complete' };
}

function loginInfo(m, session) {
  const t = T(m.talent_id), o = { name: m.name, img_url: U(m.img), male_member_id: '' + m.id, is_max_smiles: false, smiles: m.smiles, points: m.points,
    is_talent: !!t, is_hidden_talent: !!(t && t.hidden), is_img_pending: 0 };
  if (session) { o.token = tok(); o.login_key = tok(); tokens[o.token] = tokens[o.login_key] = m.id; }
  if (t) Object.assign(o, { code: t.code, talent_id: '' + t.id, is_talent_img_pending: 0, is_minor_talent: false, talent_img_url: U(t.img), talent_name: t.name });
  return o;
}

// The tracking profile (Repro) of a member, sent with the side menu.
const repro = m => ({ login: '済', no_of_smiles_in_possesion: m.smiles, no_of_points_in_possesion: m.points, no_of_following: m.follows.length,
  registration_source: m.sns ? m.sns.type : 'email', email_address: m.email || '', mm_type: m.talent_id ? 'talent' : 'viewer' });

// With q, also the app version check; on the home page the day's login bonus (shared with join_broadcast).
function alerts(m, q, home) {
  const t = m && T(m.talent_id), a = [];
  if (t && S.rooms.some(r => r.talent_id == t.id && r.gifts.some(g => !g.status))) a.push('gifting_management');
  if (m && S.rooms.some(r => r.mails[m.id])) a.push('mailbox');
  if (m && m.denied) a.push('device_denied');
  if (q && q.version && q.version.localeCompare(S.min_version, 'en', { numeric: true }) < 0) a.push('force_update');
  if (home && m && m.bonus_day !== day(Date.now())) { m.bonus_day = day(Date.now()); m.smiles += 500; a.push('bonus_smiles'); }
  return a;
}

function card(t, m) {
  const r = live(t), s = !r && nextSlot(t), x = r || s || {}, e = E(x.event_id), start = r ? r.started : s ? s.start : 0;
  const last = S.rooms.filter(y => y.talent_id == t.id).sort((a, b) => b.started - a.started)[0];
  const bid = r ? r.broadcast_id : s ? '' + s.id : '';
  return { talent_id: '' + t.id, code: t.code, name: t.name, img_url: U(t.img), cover_img_url: U(t.cover), memo: t.comment,
    chat_room_id: r ? '' + r.id : '', variety_event_broadcast_id: bid, event_name: e ? e.name : '', event_description: e ? e.description : '',
    broadcast_start: start ? tk(start).slice(0, 16) : '', broadcast_type: bid ? 'official' : 'free', is_official: !!bid,
    charge_type: x.charge_type || 'free', is_ongoing: !!r, is_radio: !!(r && r.is_radio), is_today: !!start && day(start) === day(Date.now()),
    has_schedule: !!s, schedule: s ? tk(s.start).slice(day(s.start) === day(Date.now()) ? 11 : 5, 16) : '', last_broadcast: last ? tk(last.started).slice(0, 16) : '', viewer_count: r ? '' + viewers(r) : '0',
    is_followed: !!m && m.follows.includes(t.id) };
}
const cards = (q, f) => {
  const m = M(q.male_member_id);
  return S.talents.filter(t => shown(t, q) && f(t, m)).map(t => card(t, m)).sort((a, b) => b.is_ongoing - a.is_ongoing);
};

function ev(e) {
  const now = Date.now(), ss = e.broadcasts.filter(s => s.end > now).sort((a, b) => a.start - b.start), on = S.rooms.some(r => r.event_id == e.id && !r.ended);
  return { id: '' + e.id, code: e.code, name: e.name, img_url: U(e.img), description: e.description, from: day(e.from), to: day(e.to),
    date: ss[0] ? day(ss[0].start) : day(e.from), time: ss[0] ? hm(ss[0].start) : '', is_open: e.to > now,
    is_ongoing: on, is_live: on,
    is_today: ss.some(s => day(s.start) === day(now)),
    talents: e.talent_ids.map(T).map(t => ({ id: '' + t.id, code: t.code, img_url: U(t.img) })) };
}
const events = (q, f) => S.events.filter(e => (q.is_mens == null || e.mens === isMens(q)) && f(e)).map(ev);
const kw = (q, ...s) => !q.keyword || s.some(x => (x || '').toLowerCase().includes(q.keyword.toLowerCase()));

function ranking(e) {
  if (!e || !e.contest) return [];
  const l = e.talent_ids.map(id => ({ t: T(id), p: S.rooms.filter(r => r.event_id == e.id && r.talent_id == id).reduce((a, r) => a + r.gifts.reduce((b, g) => b + g.value, 0), 0) }))
    .sort((a, b) => b.p - a.p);
  return l.map((x, i) => ({ talent_id: '' + x.t.id, img_url: U(x.t.img), name: x.t.name, points: x.p, points_formatted: fmt(x.p) + 'pt', rank: '' + (i + 1),
    preceding_talent_point_diff: i ? l[i - 1].p - x.p : 0 }));
}
function spenders(r) {
  const by = {};
  for (const g of r.gifts) { const o = by[g.member_id] = by[g.member_id] || { m: M(g.member_id), v: 0, p: 0, s: 0 }; o.v += g.value; o.p += g.points; o.s += g.smiles; }
  return Object.values(by).sort((a, b) => b.v - a.v);
}

function chatLog(r, m, extra) {
  const t = T(m.talent_id), own = !!t && t.id == r.talent_id;
  const it = Object.assign({ male_member_id: '' + m.id, mm_name: own ? t.name : m.name, mm_img_url: U(own ? t.img : m.img), mm_type: own ? 'talent' : 'viewer',
    time: hm(Date.now()), to_show: '1', log_type: 'chat', chat: '', gift_name: '', gift_img_url: '', gift_count: '', inputted_text: '', request_input_flag: '0' }, extra);
  r.chats.push(it);
  if (r.chats.length > 300) r.chats.shift();
  io.to('vcr' + r.id).emit('socketChats', it);
}

function giftItem(g) {
  const f = g.anim ? U('/images/gifting/' + g.anim + '.png') : '';
  return { id: '' + g.id, name: g.name, note: g.note, unit: g.unit, img_url: f || U('/images/gifting/gift' + g.id + '.png'), spend_point: '' + g.spend_point,
    count: 1, has_sagawa_confirmation: g.type === 'sagawa', text_input_flag: g.text_label ? '1' : '0', text_input_label: g.text_label || '',
    text_input_length: g.text_length || 0, inputted_text: '', one_shot_flag: g.one_shot ? '1' : '0',
    animate_info: { type: g.barrage ? 'barrage' : 'frames', position: g.position || 'center', scaling_ratio: 1, frames_url: f, frame_width: 200, frame_height: 200,
      frame_durations: 100, total_duration: 3000, fade_in_duration: 300, fade_out_duration: 300 } };
}

function endRoom(r, reason) {
  if (r.ended) return;
  r.ended = Date.now(); r.end_reason = reason;
  io.to('vcr' + r.id).emit('stopVCR', { vcr_id: '' + r.id, reason });
}

function common(t, m) {
  const r = live(t), s = !r && nextSlot(t), x = r || s, e = x && E(x.event_id), tm = S.members.find(y => y.talent_id == t.id);
  const start = r ? r.started : s && s.start, end = r ? (slot(r.broadcast_id) || {}).end : s && s.end;
  const when = v => (v ? (s && day(v) !== day(Date.now()) ? tk(v).slice(5, 16) : hm(v)) : '');
  return { is_followed: !!m && m.follows.includes(t.id), follower_count: S.members.filter(y => y.follows.includes(t.id)).length,
    followed_count: tm ? tm.follows.length : 0,
    on_live: x ? { chat_room_id: r ? '' + r.id : '', variety_event_broadcast_id: r ? r.broadcast_id : '' + s.id, event_name: e ? e.name : '', event_code: e ? e.code : '',
      broadcast: r ? 'is_live' : day(start) === day(Date.now()) ? 'is_today' : 'is_future', broadcast_start: when(start), broadcast_end: when(end),
      charge_type: x.charge_type, spend_point: '' + x.spend_point, charge_interval_minute: '' + x.charge_interval_minute, event_img_url: e ? U(e.img) : '' } : undefined,
    talent_common: { cover_image_url: U(t.cover), talent_image_url: U(t.img), talent_id: '' + t.id, talent_name: t.name, talent_code: t.code,
      name_furigana: t.furigana, twitter_screen_name: t.twitter, blog_url: t.blog, comment: t.comment } };
}
const person = m => { const t = T(m.talent_id); return t ? { id: '' + t.id, name: t.name, img_url: U(t.img), is_talent: true } : { id: '' + m.id, name: m.name, img_url: U(m.img), is_talent: false }; };
const prof = (q, f) => {
  const t = talentKey(q) || fail({ error: 'talent_not_found' }), m = M(q.male_member_id);
  return { response: Object.assign({ common_info: common(t, m) }, f(t, m)) };
};
const profileOf = t => {
  const p = t.profile;
  return { talent_id: '' + t.id, talent_code: t.code, name: t.name, name_furigana: t.furigana, img_url: U(t.img), catchphrase: p.catchphrase, birthplace: p.prefectures,
    height: p.height, three_sizes: p.bust ? `B${p.bust}(${p.cup}) W${p.waist} H${p.hip}` : '', shoe_size: p.shoe_size, clothes_size: p.clothes_size,
    blood_type: p.blood_type, birthdate: p.birthday, special_skill: p.special_skill, hobby: p.hobby, career: p.career,
    galleries: t.galleries.map(g => ({ id: '' + g.id, url: U(g.url) })) };
};
const photoSets = (t, m) => t.photo_sets.map(s => ({ id: '' + s.id, name: s.name, photo_count: '' + s.photos.length, is_new: !!s.new,
  photos: s.photos.map(p => ({ id: '' + p.id, image_url: U(p.url), is_bought: !!(m && m.photos[p.id]), buy_date: (m && m.photos[p.id]) || '', is_new: !!s.new })) }));
const allPhotos = () => S.talents.flatMap(t => t.photo_sets.flatMap(s => s.photos));

function historyRows(t) {
  return S.rooms.filter(r => r.talent_id == t.id && r.ended).sort((a, b) => b.started - a.started).map(r => ({ variety_chat_room_id: '' + r.id,
    variety_event_broadcast_id: r.broadcast_id, type: r.broadcast_id ? 'official' : 'free', name: (E(r.event_id) || {}).name || 'Live',
    room_started: tk(r.started).slice(0, 16), read_flag: r.read ? '1' : '0', badge_count: '' + r.gifts.filter(g => !g.status).length }));
}
const referred = code => S.members.filter(x => x.referred_by === code).length;
const referralPage = m => { const n = m ? referred(m.referral_code) : 0; return { num_of_people: n, remain_num_for_the_bonus: 5 - (n % 5) }; };
const upcomingOfficial = t => slots().filter(s => s.talent_id == t.id && s.start - 30 * MIN < Date.now() && s.end > Date.now());

function preBroadcast(q) {
  const t = T(q.talent_id) || fail({ error: 'talent_not_found' }), last = t.last_bg && (find(t.bgs, t.last_bg) || find(S.backgrounds, t.last_bg));
  return { events: S.events.filter(e => e.to > Date.now() && e.talent_ids.includes(t.id)).map(e => {
      const s = upcomingOfficial(t).find(x => x.event_id == e.id);
      return Object.assign({ id: '' + e.id, name: e.name, img_url: U(e.img), variety_event_performer_id: '' + (e.id * 1000 + t.id), can_do_free: true, can_do_official: !!s },
        s ? { variety_event_broadcast_id: '' + s.id, variety_event_broadcast_performer_id: '' + (s.id * 1000 + t.id) } : {});
    }),
    room_bgs: S.backgrounds.map(b => ({ id: '' + b.id, url: U(b.url), deletable: false })).concat(t.bgs.map(b => ({ id: '' + b.id, url: U(b.url), deletable: true }))),
    last_room_bg_used: last ? { id: '' + last.id, url: U(last.url), deletable: t.bgs.includes(last) } : null, allow_portrait: true, is_force_logout: 0 };
}

function charge(r, m, ok) {
  if (r.charge_type === 'free' || r.paid[m.id] && (r.charge_type === 'ticket' || Date.now() - r.paid[m.id] < r.charge_interval_minute * MIN)) return 'ok';
  if (!ok) return 'ask';
  if (m.points < r.spend_point) return 'short';
  m.points -= r.spend_point; r.paid[m.id] = Date.now();
  return 'ok';
}
const rtmp = () => 'rtmp://' + B.replace(/^https?:\/\/|:\d+$/g, '') + ':1935/live';

const A = {
  login(q, b) {
    const m = S.members.find(x => x.email && x.email === (b.login_id || '').trim());
    if (!m) return { is_success: false, error_1a: '登録されていないメールアドレスです', error_2: 'ログインできませんでした' };
    if (m.password !== b.password) return { is_success: false, error_1b: 'パスワードが違います', error_2: 'ログインできませんでした' };
    return { is_success: true, login_info: loginInfo(m, true) };
  },
  register(q, b) {
    const o = {}, email = (b.email || '').trim(), nick = (b.nick_name || '').trim();
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) o.error_1a = 'メールアドレスが正しくありません';
    else if (S.members.some(x => x.email === email)) o.error_1a = 'このメールアドレスは登録済みです';
    if ((b.password || '').length < 4) o.error_1b = '4文字以上で入力してください';
    if (!nick || nick.length > 33) o.error_1c = '1～33文字以内で入力してください';
    if (Object.keys(o).length) return Object.assign({ is_success: false }, o);
    newMember({ email, password: b.password, name: nick });
    return { is_success: true };
  },
  get_random_nick_name() {
    let n;
    do n = S.nick_names[Math.floor(Math.random() * S.nick_names.length)] + Math.floor(1000 + Math.random() * 9000); while (S.members.some(x => x.name === n));
    return { nick_name: n };
  },
  forgot_password(q) {
    return S.members.some(x => x.email && x.email === q.email) ? { is_success: true, message: 'This stand-in server sends no mail.' } : { is_success: false, error_1a: '登録されていないメールアドレスです' };
  },
  login_sns(q, b) {
    const m = b.sns_id && S.members.find(x => x.sns && x.sns.id === b.sns_id);
    return m ? { is_success: true, login_info: loginInfo(m, true) } : { is_success: false };
  },
  register_sns(q, b) {
    const nick = (b.nick_name || '').trim();
    if (!nick || nick.length > 33) return { is_success: false, error_1c: '1～33文字以内で入力してください' };
    if (!b.sns_id || S.members.some(x => x.sns && x.sns.id === b.sns_id)) return { is_success: false, error: 'sns_account_exists' };
    newMember({ name: nick, sns: { id: b.sns_id, type: b.sns, name: b.sns_name } });
    return { is_success: true };
  },
  get_updated_side_menu(q) {
    const m = M(q.male_member_id);
    return m ? { login_info: Object.assign(loginInfo(m), { repro: repro(m) }), alert: alerts(m, q) } : { alert: [] };
  },
  get_home_page: q => ({ talents: cards(q, () => true), events: events(q, e => e.to > Date.now()), alert: alerts(M(q.male_member_id), q, true) }),
  get_live_page: q => ({ talents: cards(q, t => live(t)), events: q.is_live_events_only ? events(q, e => ev(e).is_ongoing) : events(q, e => ev(e).is_today),
    alert: alerts(M(q.male_member_id)) }),
  get_free_page: q => ({ talents: cards(q, t => live(t) && live(t).charge_type === 'free'), alert: alerts(M(q.male_member_id)) }),
  get_follow_page: q => ({ talents: cards(q, (t, m) => m && m.follows.includes(t.id)), alert: alerts(M(q.male_member_id)) }),
  get_follow_live_page: q => ({ talents: cards(q, (t, m) => m && m.follows.includes(t.id) && live(t)), alert: alerts(M(q.male_member_id)) }),
  get_viewer_count(q, b, all) {
    const o = {};
    for (const id of all('chat_room_ids[]')) { const r = R(id); o[id] = '' + (r && !r.ended ? viewers(r) : 0); }
    return o;
  },
  get_archive_page: q => ({ videos: page(S.videos, q, 10).map(v => ({ video_id: v.video_id, title: v.title, duration: v.duration, video_thumbnail: U(v.thumb) })) }),
  search_talent: q => ({ talents: page(cards(q, t => kw(q, t.name, t.code, t.furigana)), q) }),
  get_all_talents2: q => ({ talents: page(cards(q, () => true), q) }),
  search_event: q => ({ events: events(q, e => kw(q, e.name, e.code)) }),
  get_open_events: q => ({ events: events(q, e => e.to > Date.now()) }),
  get_closed_events: q => ({ events: events(q, e => e.to <= Date.now()) }),
  follow_unfollow(q, b) {
    const m = need(b), t = T(b.talent_id) || fail({ error: 'talent_not_found' }), i = m.follows.indexOf(t.id);
    if (i < 0) m.follows.push(t.id); else m.follows.splice(i, 1);
    return { is_success: true, is_followed: i < 0, follower_count: S.members.filter(y => y.follows.includes(t.id)).length };
  },
  join_broadcast(q, b) {
    const m = who(b);
    if (b.male_member_id && !m) return { is_success: false, reason: 'multiple_terminal' };
    const t = T(b.talent_id) || R(b.vcr_id) && T(R(b.vcr_id).talent_id), r = b.vcr_id ? R(b.vcr_id) : t && live(t), e = r && E(r.event_id);
    const base = { default_bg: U(S.backgrounds[0].url), variety_event_name: e ? e.name : '' };
    if (!r || r.ended) {
      const s = t && nextSlot(t);
      return Object.assign(base, s ? { is_success: false, reason: 'next_live', next_live: tk(s.start).slice(5, 16) + ' ' + E(s.event_id).name } : { is_success: false, reason: r ? r.end_reason : 'broadcast_ended' });
    }
    const price = { variety_event_broadcast_spend_point: '' + r.spend_point, variety_event_broadcast_charge_interval_minute: '' + r.charge_interval_minute };
    const c = m ? charge(r, m, b.spend_point_ok) : r.charge_type === 'free' ? 'ok' : 'ask';
    if (c !== 'ok') return Object.assign(base, price, { is_success: false, reason: c === 'short' ? 'point_shortage' : 'paid_' + r.charge_type + '_broadcast' });
    let bonus = false;
    if (m && m.bonus_day !== day(Date.now())) { m.bonus_day = day(Date.now()); m.smiles += 500; bonus = true; }
    const u = { id: nid(), member_id: m ? m.id : 0, anon: m ? '' : 'anon' + nid(), hb: Date.now(), left: false };
    r.users.push(u);
    io.to('vcr' + r.id).emit('socketSomeone', { male_member_id: m ? '' + m.id : '', text: (m ? m.name : 'ゲスト') + 'さんが入室しました' });
    const rt = T(r.talent_id), tm = S.members.find(x => x.talent_id == rt.id), er = ranking(e);
    return Object.assign(base, price, { is_success: true, vcr_id: '' + r.id, vcr_user_id: '' + u.id, vcr_anonymous_user_id: u.anon, talent_mm_id: tm ? '' + tm.id : '',
      variety_event_broadcast_id: r.broadcast_id, vec_id: er.length ? '' + e.id : '', vec_smile_point_effect: e && e.smile_effect || 100,
      is_radio: r.is_radio, stream_url: rtmp(), stream_name: 'room' + r.id,
      room_bg_url: U(r.bg), radio_img_url: U(r.radio_img), talent_img_url: U(rt.img), talent_name: rt.name, talent_name_furigana: rt.furigana,
      talent_followers_count: '' + S.members.filter(y => y.follows.includes(rt.id)).length, event_name: e ? e.name : '', talent_memo: r.memo, is_muted: r.muted ? '1' : '0',
      heartbeat_interval: 20, is_minute: r.charge_type === 'minute', vcr_start_time: '', talent_ranking_display_end: e && er.length ? tk(e.to) : '',
      points: m ? '' + m.points : '', smiles: m ? '' + m.smiles : '', is_followed: !!m && m.follows.includes(rt.id), done_sagawa_confirmation: false,
      can_call_save_user_review_api: !!m && !m.reviewed, bonus_smiles: bonus, vcr_talent_ranking: er, chat_box_logs: r.chats.slice(-50), socket_protocol: 'http',
      giftings: { smile_gifts: S.gifts.filter(g => g.type === 'smile').map(giftItem), point_gifts: S.gifts.filter(g => g.type === 'point').map(giftItem),
        shipping_gifts: S.gifts.filter(g => g.type === 'sagawa').map(giftItem) } });
  },
  leave_broadcast(q, b) {
    const m = who(b), u = S.rooms.flatMap(r => r.users).find(x => String(x.id) === String(b.vcr_user_id) && (m ? x.member_id == m.id : x.anon === b.vcr_anonymous_user_id));
    if (u) u.left = true;
    return { is_success: !!u };
  },
  get_viewer_heartbeat(q) {
    const r = R(q.vcr_id) || fail({ error: 'room_not_found' }), u = r.users.find(x => String(x.id) === String(q.vcr_user_id)), m = u && M(u.member_id);
    if (r.ended) return { continue: false, reason: r.end_reason };
    if (!u || u.left) return { continue: false, reason: 'broadcast_ended' };
    u.hb = Date.now();
    if (m && charge(r, m, true) === 'short') { u.left = true; return { continue: false, reason: 'point_shortage' }; }
    return { continue: true, talent_memo: r.memo, is_muted: r.muted ? '1' : '0', bonus_smiles_50: false, device_denied: false, points: m ? '' + m.points : '', smiles: m ? '' + m.smiles : '' };
  },
  send_chat(q, b) {
    const m = need(b), r = R(b.vcr_id) || fail({ error: 'room_not_found' }), text = (b.chat || '').trim();
    if (r.ended || !text) return { is_success: false };
    chatLog(r, m, { chat: text });
    return { is_success: true };
  },
  send_gift(q, b) {
    const m = need(b), r = R(b.vcr_id) || fail({ error: 'room_not_found' }), g = G(b.gifting_id) || fail({ error: 'gift_not_found' });
    const count = Math.max(parseInt(b.count) || 1, 1), text = (b.inputted_text || '').trim(), smile = g.type === 'smile';
    if (r.ended) return { is_success: false, reason: r.end_reason };
    const cost = g.spend_point * count + (b.is_sagawa === true || b.is_sagawa === 'true' ? SAGAWA_FEE : 0), key = smile ? 'smiles' : 'points';
    if (m[key] < cost) return { is_success: false, reason: smile ? 'smile_shortage' : 'point_shortage' };
    m[key] -= cost;
    const log = giftLog(r, m, g, count, text);
    r.gifts.push(log);
    const gi = giftItem(g);
    chatLog(r, m, { log_type: 'gift', gift_name: g.name, gift_img_url: gi.img_url, gift_count: '' + count, inputted_text: text, request_input_flag: g.text_label ? '1' : '0' });
    io.to('vcr' + r.id).emit('socketGifts', { giftings: [Object.assign(gi, { count, inputted_text: text, male_member_id: '' + m.id, mm_name: m.name, mm_img_url: U(m.img) })] });
    return { is_success: true, type: smile ? 'smile' : 'point', remaining: m[key] };
  },
  get_block_list(q) {
    const m = M(q.male_member_id);
    return { block_list: (m ? m.blocks : []).map(M).map(x => ({ male_member_id: '' + x.id, mm_img_url: U(x.img), mm_name: x.name })) };
  },
  block(q, b) {
    const m = need(b), x = M(b.block_id);
    if (!x || x === m) return 'false';
    if (!m.blocks.includes(x.id)) m.blocks.push(x.id);
    return 'true';
  },
  unblock(q, b) {
    const m = need(b), i = m.blocks.indexOf(+b.unblock_id);
    if (i < 0) return 'false';
    m.blocks.splice(i, 1);
    return 'true';
  },
  get_vcr_viewer_ranking(q) {
    const r = R(q.vcr_id) || fail({ error: 'room_not_found' });
    return { vcr_viewer_ranking: spenders(r).map((x, i) => ({ male_member_id: '' + x.m.id, img_url: U(x.m.img), name: x.m.name, points: x.v, points_formatted: fmt(x.v) + 'pt', rank: '' + (i + 1) })) };
  },
  get_vcr_talent_ranking: q => ({ vcr_talent_ranking: ranking(E((R(q.vcr_id) || {}).event_id)) }),
  get_vcr_gifting_logs(q) {
    const r = R(q.vcr_id) || fail({ error: 'room_not_found' });
    return { vcr_gifting_logs: r.gifts.slice().reverse().map(g => { const m = M(g.member_id), gi = G(g.gift_id);
      return { img_url: U(m.img), name: m.name, gift_name: gi.name, gift_img_url: giftItem(gi).img_url, gift_count: '' + g.count, time: hm(g.time) }; }) };
  },
  get_vcr_talent_profile(q) {
    const t = T(q.talent_id) || fail({ error: 'talent_not_found' }), m = M(q.male_member_id), c = common(t, m);
    return { vcr_talent_profile: Object.assign(profileOf(t), { followers_count: '' + c.follower_count, following_count: '' + c.followed_count, is_followed: c.is_followed }) };
  },
  get_android_point_rates: () => ({ response: { point_rates: S.point_rates } }),
  add_purchase_log(q, b) {
    const m = need(b), rate = S.point_rates.find(x => x.product_id === b.product_id) || fail({ error: 'product_not_found' }), id = 'T' + nid();
    purchases.push({ transaction_id: id, member_id: m.id, product_id: rate.product_id, paid: false });
    return { is_success: true, transaction_id: id };
  },
  app_purchase_transaction: () => ({ is_success: false, error: 'receipt_not_verified' }),
  get_pre_broadcast_info: preBroadcast,
  talent_broadcast_prepare: preBroadcast,
  delete_room_bg(q, b) {
    const [, t] = needTalent(b), i = t.bgs.findIndex(x => String(x.id) === String(b.room_bg_id));
    if (i >= 0) t.bgs.splice(i, 1);
    return { is_success: i >= 0 };
  },
  start_broadcast(q, b) {
    const [m, t] = needTalent(b), e = E(b.variety_event_id), s = b.variety_event_broadcast_id ? upcomingOfficial(t).find(x => String(x.id) === String(b.variety_event_broadcast_id)) : null;
    if (b.variety_event_id && !(e && e.talent_ids.includes(t.id))) return { is_success: false, error: 'not_a_performer' };
    if (b.variety_event_broadcast_id && !s) return { is_success: false, error: 'broadcast_slot_not_open' };
    S.rooms.filter(r => r.talent_id == t.id && !r.ended).forEach(r => endRoom(r, 'broadcast_ended'));
    const bg = find(t.bgs, b.room_bg_id) || find(S.backgrounds, b.room_bg_id), radio = b.radio_img_id && uploads[b.radio_img_id];
    if (bg) t.last_bg = bg.id;
    const c = s || { charge_type: 'free', spend_point: 0, charge_interval_minute: 1 };
    const r = { id: nid(), talent_id: t.id, event_id: e ? e.id : null, broadcast_id: s ? '' + s.id : '', started: Date.now(), ended: null, end_reason: '', hb: Date.now(),
      is_radio: !!b.radio_img_id, memo: b.talent_memo || '', bg: bg ? bg.url : '', radio_img: radio ? radio.url : '', muted: +b.is_muted === 1, portrait: false,
      chats: [], users: [], gifts: [], paid: {}, mails: {}, read: false, charge_type: c.charge_type, spend_point: c.spend_point, charge_interval_minute: c.charge_interval_minute };
    S.rooms.push(r);
    const er = ranking(e);
    return { is_success: true, vcr_id: '' + r.id, is_radio: r.is_radio, room_bg_url: U(r.bg), radio_img_url: U(r.radio_img), talent_memo: r.memo, event_name: e ? e.name : '',
      stream_url: rtmp(), stream_name: 'room' + r.id + (r.is_radio ? '' : '_aac'),
      can_call_save_user_review_api: !m.reviewed, heartbeat_interval: 20, socket_protocol: 'http', chat_box_logs: [], vcr_talent_ranking: er,
      vec_id: er.length ? '' + e.id : '', vec_smile_point_effect: e && e.smile_effect || 100, vcr_start_time: '', talent_ranking_display_end: er.length ? tk(e.to) : '' };
  },
  get_talent_heartbeat(q) {
    const r = R(q.vcr_id) || fail({ error: 'room_not_found' }), s = slot(r.broadcast_id);
    if (!r.ended && s && s.end < Date.now()) endRoom(r, 'broadcast_end_time_reached');
    if (r.ended) return { continue: false, reason: r.end_reason };
    r.hb = Date.now();
    return { continue: true, user_count: viewers(r), curfew_warning_15: false, curfew_warning_18: false, device_denied: false };
  },
  get_vcr_user_list(q) {
    const r = R(q.vcr_id) || fail({ error: 'room_not_found' });
    return { vcr_user_list: [...new Set(active(r).map(u => u.member_id).filter(Boolean))].map(M).map(x => ({ male_member_id: '' + x.id, mm_img_url: U(x.img), mm_name: x.name })) };
  },
  update_vcr_talent_memo(q, b) { myRoom(b).memo = b.talent_memo || ''; return 'true'; },
  mute_unmute_vcr(q, b) { myRoom(b).muted = b.is_muted === true || b.is_muted === 'true'; return 'true'; },
  update_vcr_orientation(q, b) { myRoom(b).portrait = +b.is_portrait === 1; return 'true'; },
  stop_broadcast(q, b) { endRoom(myRoom(b), 'broadcast_ended'); return 'true'; },
  get_talent_profile: q => prof(q, t => ({ basic_information: t.profile, award_history: t.awards.map(a => ({ title: a })) })),
  get_talent_galleries: q => prof(q, t => ({ talent_galleries: t.galleries.filter(g => g.status !== 'deleted').map(g => ({ id: '' + g.id, image_url: U(g.url) })) })),
  get_talent_participated_events: q => prof(q, t => ({ participating_events: page(S.events.filter(e => e.talent_ids.includes(t.id)).map(ev), q) })),
  get_talents_related_to_talent: q => prof(q, t => ({ related_talents: S.talents.filter(x => x !== t && !x.hidden && x.mens === t.mens &&
    S.events.some(e => e.talent_ids.includes(t.id) && e.talent_ids.includes(x.id))).map(x => person(S.members.find(y => y.talent_id == x.id))) })),
  get_talent_downloadable_photos: q => prof(q, (t, m) => ({ events: photoSets(t, m) })),
  get_talent_followers: q => prof(q, t => ({ followers_list: page(S.members.filter(y => y.follows.includes(t.id)).map(person), q) })),
  get_talent_recommend_comment_list: q => prof(q, t => ({ comment_list: S.comments.filter(c => c.talent_id == t.id).map(c => { const m = M(c.member_id);
    return { comment_id: '' + c.id, male_member_id: '' + m.id, nick_name: m.name, img_url: U(m.img), comment: c.comment }; }) })),
  purchase_download_talent_photo(q, b) {
    const m = need(b), ids = [].concat(b.download_photo_ids || []).map(String), ps = allPhotos().filter(p => ids.includes('' + p.id));
    const cost = ps.filter(p => !m.photos[p.id]).length * PHOTO_PRICE;
    if (!ps.length) return { is_success: false, error: 'no_photos' };
    if (m.points < cost) return { is_success: false, error: 'point_shortage' };
    m.points -= cost;
    for (const p of ps) m.photos[p.id] = m.photos[p.id] || day(Date.now());
    return { is_success: true, response: { male_member_point_remain: m.points, photos: ps.map(p => ({ id: '' + p.id, photo_url: U(p.url) })) } };
  },
  save_or_update_recommend_comment(q, b) {
    const m = need(b), t = talentKey(b) || fail({ error: 'talent_not_found' }), text = (b.comment || '').trim();
    if (!text) return { is_success: false, error: 'empty_comment' };
    let c = b.comment_id ? find(S.comments, b.comment_id) : null;
    if (c && c.member_id !== m.id) return { is_success: false, error: 'not_your_comment' };
    if (!c) S.comments.push(c = { id: nid(), talent_id: t.id, member_id: m.id });
    c.comment = text;
    return { is_success: true, response: { comment_id: '' + c.id } };
  },
  member_delete_recommend_comment(q) {
    const c = find(S.comments, q.comment_id);
    if (!c || String(c.member_id) !== q.male_member_id) return { is_success: false, error: 'comment_not_found' };
    S.comments.splice(S.comments.indexOf(c), 1);
    return { is_success: true, response: { comment_id: '' + c.id } };
  },
  get_talent_product_list: () => ({ res: S.products.map(p => ({ product_id: '' + p.id, product_image_url: U(p.img), points: '' + Math.min(...p.variants.map(v => v.point)),
    has_many_points: p.variants.length > 1 })) }),
  get_product_details(q) {
    const p = find(S.products, q.product_id) || fail({ error: 'product_not_found' }), m = M(q.male_member_id);
    return { res: { male_virtual_money: m ? '' + m.points : '0', product_details: { product_image_url: U(p.img), description: p.description, notes: p.notes,
      products: p.variants.map(v => ({ point: '' + v.point, product_name: v.product_name })) } } };
  },
  purchase_product(q) {
    const m = M(q.male_member_id), p = find(S.products, q.product_id), v = p && p.variants.find(x => x.product_name === q.product_name && String(x.point) === q.points);
    const no = e => ({ res: { virtual_money_log_res: false, virtual_money_res: false, talent_product_purchase_log_res: false, error: e } });
    if (!m || !v) return no('product_not_found');
    if (m.points < v.point) return no('point_shortage');
    m.points -= v.point;
    purchases.push({ member_id: m.id, talent_id: q.talent_id, product_id: p.id, product_name: v.product_name, points: v.point, at: Date.now() });
    return { res: { virtual_money_log_res: true, virtual_money_res: true, talent_product_purchase_log_res: true } };
  },
  get_viewer_referral_page(q) {
    const m = M(q.male_member_id);
    return Object.assign({ is_referral_done: !!(m && m.referred_by), referral_code: m ? m.referral_code : '' }, referralPage(m));
  },
  get_talent_referral_page: q => referralPage(M(q.male_member_id)),
  send_viewer_referral_code(q, b) {
    const m = need(b), code = (b.referral_code || '').trim(), x = S.members.find(y => y.referral_code === code);
    if (code === m.referral_code) return { is_success: false, error_2: 'own_code' };
    if (!x || m.referred_by) return { is_success: false, error_3: 'invalid_code' };
    m.referred_by = code;
    if (referred(code) % 5 === 0) x.smiles += 500;
    return { is_success: true };
  },
  get_broadcast_history: q => {
    const t = T(q.talent_id) || fail({ error: 'talent_not_found' });
    return { success: true, res: { broadcast_history: page(historyRows(t), q) } };
  },
  update_broadcast_history_read_flag(q, b) { const [, t] = needTalent(b), r = R(b.variety_chat_room_id); if (r && r.talent_id == t.id) r.read = true; return { is_success: !!r }; },
  get_chat_room_user_rankings(q) {
    const r = R(q.variety_chat_room_id) || fail({ error: 'room_not_found' });
    return { success: true, res: spenders(r).map((x, i) => ({ male_member_id: '' + x.m.id, profile_image_url: U(x.m.img), nick_name: x.m.name, points_sum: x.p,
      points_smiles_sum: x.p + x.s, rank: i + 1, email: { sent: !!r.mails[x.m.id], body: r.mails[x.m.id] || '' } })) };
  },
  broadcast_history_send_mail(q, b) {
    const [, t] = needTalent(b), r = R(b.variety_chat_room_id);
    if (!r || r.talent_id != t.id || !(b.message_body || '').trim()) return { is_success: false, error: 'not_sent' };
    for (const id of [].concat(b.male_member_id || [])) if (M(id)) r.mails[id] = b.message_body;
    return { is_success: true };
  },
  get_broadcast_history_with_gifting(q) {
    const t = T(q.talent_id) || fail({ error: 'talent_not_found' }), rows = page(historyRows(t).filter(h => R(h.variety_chat_room_id).gifts.some(g => G(g.gift_id).request)), q);
    return { success: true, res: { broadcast_history: { not_yet: rows.filter(h => +h.badge_count), complete: rows.filter(h => !+h.badge_count) } } };
  },
  get_chat_room_user_gifts(q) {
    const r = R(q.variety_chat_room_id) || fail({ error: 'room_not_found' }), gs = r.gifts.filter(g => G(g.gift_id).request);
    return { success: true, not_yet_count: gs.filter(g => !g.status).length, res: [...new Set(gs.map(g => g.gift_id))].map(G).map(gi => ({ gifting_name: gi.name,
      image_url: giftItem(gi).img_url, male_members: gs.filter(g => g.gift_id === gi.id).map(g => { const m = M(g.member_id);
        return { mm_id: '' + m.id, variety_ecb_id: '' + g.id, download_c_id: null, link_content_id: null, download_image_id: null, app_status: g.status,
          nick_name: m.name, profile_image_url: U(m.img), request: g.text ? [g.text] : [] }; }) })) };
  },
  update_app_status(q, b) {
    const [, t] = needTalent(b), g = S.rooms.filter(r => r.talent_id == t.id).flatMap(r => r.gifts).find(x => String(x.id) === String(b.variety_ecb_id));
    if (g) g.status = b.status || 'complete';
    return { is_success: !!g };
  },
  get_viewer_acct_page(q) {
    const m = M(q.male_member_id) || fail({ error: 'member_not_found' }), st = m.status.img;
    return { acct_info: { is_img_pending: st === 'pending' ? '1' : '0', is_img_approved: st === 'approved' ? '1' : '0', is_img_denied: st === 'denied' ? '1' : '0',
      img_url: U(m.img), name: m.name, intro: m.intro || '', hair_color: m.hair_color || '#FFFFFF', skin_color: m.skin_color || '#FFFFFF', outer_color: m.outer_color || '#FFFFFF' } };
  },
  save_viewer_acct_info(q, b) {
    const m = need(b), up = uploads[b.img_id];
    if (up && up.type === 'viewer_img' && up.member_id == m.id) { m.img = up.url; m.status.img = 'approved'; }
    for (const k of ['name', 'intro', 'hair_color', 'skin_color', 'outer_color']) if (b[k] != null) m[k] = k === 'name' ? String(b[k]).slice(0, 33) : b[k];
    return { is_success: true };
  },
  get_talent_acct_page(q) {
    const t = T(q.talent_id) || fail({ error: 'talent_not_found' }), f = {};
    for (const k of ['cover', 'img', 'name']) for (const s of ['pending', 'approved', 'denied']) f[`is_${k}_${s}`] = t.status[k] === s ? '1' : '0';
    return { acct_info: Object.assign(f, { cover_url: U(t.cover), img_url: U(t.img), name: t.name, intro: t.comment }) };
  },
  save_talent_acct_info(q, b) {
    const [, t] = needTalent(b), c = uploads[b.cover_id], i = uploads[b.img_id];
    if (c && c.type === 'talent_cover' && c.talent_id == t.id) { t.cover = c.url; t.status.cover = 'approved'; }
    if (i && i.type === 'talent_img' && i.talent_id == t.id) { t.img = i.url; t.status.img = 'approved'; }
    if (b.intro != null) t.comment = b.intro;
    return { is_success: true };
  },
  get_talent_img_gallery_page(q) {
    const t = T(q.talent_id) || fail({ error: 'talent_not_found' }), gs = t.galleries.filter(g => g.status !== 'deleted');
    const n = s => gs.filter(g => (g.status || 'approved') === s).length, a = n('approved'), d = n('denied'), f = v => (v ? '1' : '0');
    return { gallery: gs.map(g => ({ id: '' + g.id, url: U(g.url), upload_status: g.status || 'approved' })), is_img_approved: f(a), is_img_denied: f(d),
      is_all_img_approved: f(gs.length && a === gs.length), is_all_img_denied: f(gs.length && d === gs.length), is_some_img_approved: f(a && a < gs.length),
      is_some_img_denied: f(d && d < gs.length), approved_cnt: a, denied_cnt: d };
  },
  delete_talent_gallery_img(q, b) {
    const [, t] = needTalent(b), g = find(t.galleries, b.tg_img_id);
    if (g) g.status = 'deleted';
    return { is_success: !!g };
  },
  send_slack_user_review(q, b) { reviews.push({ member_id: who(b)?.id || null, talent_id: b.talent_id, review: b.review, is_talent_review: !!b.is_talent_review }); return { is_success: true }; },
  save_user_review(q, b) { const m = need(b); m.reviewed = true; return { is_success: true }; },
};

function newMember(o) {
  const id = nid();
  S.members.push(Object.assign({ id, img: '', points: 0, smiles: 0, referral_code: 'MV' + id, follows: [], blocks: [], photos: {}, status: {} }, o));
}

const html = (title, body) => `<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>${title}</title></head><body><h1>${title}</h1><p>${body}</p></body></html>`;
const PAGES = {
  webapp: () => html('macheV', 'The site web app is not part of this stand-in server.'),
  sns: p => html('Sign-in', `Signing in with ${p.split('/')[2].replace(/\W/g, '')} is not available on this server. Use an e-mail account.`),
  referral: (p, q) => html('Referral', `Invitation to follow talent ${(T(q.get('talent_id')) || {}).name || ''}.`),
  manual: () => html('Manual', 'The help pages are not part of this stand-in server.'),
  campaign: () => html('Campaigns', 'No campaigns are running.'),
  contact: (p, q) => html('Contact', q.get('is_denied') ? 'This device has been denied service. Contact support.' : 'Contact support by e-mail.'),
  event: () => html('Recruiting events', S.events.filter(e => e.to > Date.now()).map(e => e.name).join(', ')),
};

function multipart(buf, ct) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(ct || ''), out = {};
  if (!m) return out;
  const bd = Buffer.from('--' + (m[1] || m[2]));
  for (let i = buf.indexOf(bd), j; i >= 0 && (j = buf.indexOf(bd, i + bd.length)) >= 0; i = j) {
    const p = buf.subarray(i + bd.length + 2, j - 2), h = p.indexOf('\r\n\r\n'), head = p.subarray(0, h).toString(), name = /name="([^"]*)"/.exec(head);
    if (name) { if (/filename=/.test(head)) out.$file = p.subarray(h + 4); else out[name[1]] = p.subarray(h + 4).toString(); }
  }
  return out;
}

function upload(buf, ct) {
  const f = multipart(buf, ct), type = f.upload_type, id = nid(), url = `/images/up/${id}.jpg`;
  if (!f.$file || !type) return { status: 'error', error: 'no_image' };
  files[url] = f.$file;
  uploads[id] = { type, url, member_id: f.male_member_id, talent_id: f.talent_id };
  const t = T(f.talent_id);
  if (type === 'room_bg' && t) t.bgs.push({ id, url });
  if (type === 'talent_gallery' && t) t.galleries.push({ id, url, status: 'approved' });
  return { status: 'success', id: '' + id, [type + '_id']: '' + id, url: U(url) };
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://x'), p = url.pathname.replace(/\/+$/, '') || '/', buf = Buffer.concat(chunks), ct = req.headers['content-type'] || '';
    const q = Object.fromEntries(url.searchParams), all = k => url.searchParams.getAll(k);
    B = 'http://' + req.headers.host;
    const send = (code, type, body) => { res.writeHead(code, { 'Content-Type': type }); res.end(body); };
    if (p.startsWith('/images/')) return send(200, files[p] ? 'image/jpeg' : 'image/png', files[p] || PNG);
    if (p === '/upload') return send(200, 'application/json; charset=utf-8', JSON.stringify(upload(buf, ct)));
    let b = {};
    try { b = JSON.parse(buf.toString() || '{}') || {}; } catch (e) { b = {}; }
    let out;
    try {
      const a = /^\/android\/(\w+)$/.exec(p);
      if (a && A[a[1]]) out = A[a[1]](q, b, all);
      else if (p === '/push/android_new' || p === '/push/android_update') {
        const m = who(b);
        if (b.old_token) delete pushTokens[b.old_token];
        pushTokens[b.token_id] = m ? m.id : null;
        out = { status: 'success' };
      } else if (p === '/member_mypage/get_account') {
        const m = M(tokens[q.login_token]), t = m && T(m.talent_id);
        out = m ? { status: 'success', event_recruitment_count: t ? S.events.filter(e => e.to > Date.now() && e.mens === t.mens && !e.talent_ids.includes(t.id)).length : 0 } : { status: 'error', error: 'login_required' };
      } else if (p === '/sns/twitter_share') out = { twitter_res: false, error: 'Posting to Twitter is not available on this server.', bonus_smiles_500: false };
      else {
        const page = PAGES[p.split('/')[1]];
        return page ? send(200, 'text/html; charset=utf-8', page(p, url.searchParams)) : send(404, 'application/json', JSON.stringify({ error: 'not_found' }));
      }
    } catch (e) {
      if (e instanceof Error) { console.error(e); return send(500, 'application/json', JSON.stringify({ error: 'server_error' })); }
      out = e;
    }
    if (typeof out === 'string') send(200, 'text/plain; charset=utf-8', out);
    else send(200, 'application/json; charset=utf-8', JSON.stringify(out));
  });
});

const io = require('socket.io')(server);
io.on('connection', s => s.on('joinVCR', id => { if (R(id)) s.join('vcr' + id); }));

setInterval(() => {
  for (const r of S.rooms) if (!r.ended && r.hb && Date.now() - r.hb > TIMEOUT) endRoom(r, 'talent_exit');
}, 5000).unref();

server.listen(PORT, '127.0.0.1', () => console.log('listening on ' + PORT));
process.on('SIGTERM', () => process.exit(0));
