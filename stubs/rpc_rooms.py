"""Study rooms, members, presence and the leaderboard for the backend stand-in (stubs/server.py).

Rooms and members are kept in DB['rooms'] and DB['members'] (a room's 'joined' keeps who was ever a member,
who may rejoin a private room without its passcode); a member counts as online while its
presence is younger than ONLINE_SECONDS. Leaderboard times are kept per user and day in DB['times'].
"""
import datetime, time
from server import DB, RpcError, rpc

ONLINE_SECONDS = 300


def rooms():
    return DB.setdefault('rooms', {})


def members(code):
    return DB.setdefault('members', {}).setdefault(code, {})


def online(code):
    now = time.time()
    return [m for m in members(code).values() if now - m['last_seen'] < ONLINE_SECONDS]


def room_row(room):
    return {'code': room['code'], 'name': room['name'], 'creator_name': room['creator_name'],
            'member_count': len(online(room['code'])), 'category': room['category'],
            'is_private': room['is_private'], 'created_at': room['created_at']}


def put_member(code, user_id, user_name, avatar_url=None, **state):
    member = members(code).setdefault(user_id, {'user_id': user_id, 'is_studying': False,
                                               'current_subject': '', 'subject_color': '#3b82f6',
                                               'elapsed_today_seconds': 0})
    member.update(user_name=user_name, avatar_url=avatar_url, last_seen=time.time(), **state)
    rooms()[code].setdefault('joined', set()).add(user_id)


@rpc
def create_study_room(p_code, p_name, p_category, p_creator_id, p_creator_name, p_is_private,
                      p_max_members=50, p_pass_code=None):
    code = p_code.strip().upper()
    if code in rooms():
        raise RpcError(f'room code {code} is taken')
    rooms()[code] = {'code': code, 'name': p_name, 'category': p_category,
                     'creator_name': p_creator_name, 'creator_id': p_creator_id, 'is_private': bool(p_is_private),
                     'pass_code': (p_pass_code or '').strip() if p_is_private else '', 'max_members': p_max_members,
                     'created_at': int(time.time() * 1000)}
    put_member(code, p_creator_id, p_creator_name)
    return room_row(rooms()[code])


@rpc
def join_study_room(p_room_code, p_user_id, p_user_name, p_avatar_url=None, p_pass_code=None):
    room = rooms().get(p_room_code.strip().upper())
    if room is None:
        return {'success': False, 'error': f'No study room with code {p_room_code}'}
    if room['pass_code'] and room['pass_code'] != (p_pass_code or '').strip() \
            and p_user_id not in room.get('joined', ()):
        return {'success': False, 'error': 'Wrong passcode'}
    if p_user_id not in members(room['code']) and len(online(room['code'])) >= room['max_members']:
        return {'success': False, 'error': 'This study room is full'}
    put_member(room['code'], p_user_id, p_user_name, p_avatar_url)
    return dict(room_row(room), success=True)


@rpc
def leave_study_room(p_room_code, p_user_id):
    return {'success': members(p_room_code.strip().upper()).pop(p_user_id, None) is not None}


@rpc
def delete_study_room(p_room_code, p_user_id):
    code = p_room_code.strip().upper()
    if rooms().get(code, {}).get('creator_id') != p_user_id:
        raise RpcError('Only the room creator can delete it')
    del rooms()[code]
    DB.setdefault('members', {}).pop(code, None)
    return {'success': True}


@rpc
def list_study_rooms(p_category='All'):
    return [room_row(r) for r in rooms().values()
            if not r['is_private'] and p_category in ('All', r['category'])]


@rpc
def update_room_presence(p_room_code, p_user_id, p_user_name, p_is_studying, p_current_subject,
                         p_subject_color, p_elapsed_seconds, p_avatar_url=None):
    code = p_room_code.strip().upper()
    if code not in rooms():
        raise RpcError(f'No study room with code {code}')
    put_member(code, p_user_id, p_user_name, p_avatar_url, is_studying=bool(p_is_studying),
               current_subject=p_current_subject, subject_color=p_subject_color,
               elapsed_today_seconds=int(p_elapsed_seconds))
    return {'success': True}


@rpc
def get_room_members(p_room_code):
    return [{k: v for k, v in m.items() if k != 'last_seen'} for m in online(p_room_code.strip().upper())]


@rpc
def send_nudge(p_room_code, p_from_user_id, p_from_name, p_to_user_id, p_message):
    if p_to_user_id not in members(p_room_code.strip().upper()):
        raise RpcError('That student is no longer in the room')
    DB.setdefault('nudges', []).append({'room_code': p_room_code, 'from_user_id': p_from_user_id,
                                        'from_name': p_from_name, 'to_user_id': p_to_user_id,
                                        'message': p_message})
    return {'success': True}


@rpc
def send_cheer(p_from_user_id, p_from_name, p_to_user_id, p_message):
    """A cheer from one leaderboard student to another."""
    DB.setdefault('cheers', []).append({'from_user_id': p_from_user_id, 'from_name': p_from_name,
                                        'to_user_id': p_to_user_id, 'message': p_message})
    return {'success': True}


@rpc
def submit_leaderboard_time(p_user_id, p_user_name, p_date, p_seconds, p_subject='', p_subject_color='#3b82f6'):
    """p_seconds is the user's whole study time on p_date (yyyy-MM-dd), so it replaces the day's value."""
    datetime.date.fromisoformat(p_date)
    DB.setdefault('times', {})[(p_user_id, p_date)] = int(p_seconds)
    DB.setdefault('users', {})[p_user_id] = {'user_name': p_user_name, 'subject': p_subject,
                                             'subject_color': p_subject_color}
    return {'success': True}


@rpc
def get_leaderboard(p_period, p_date):
    """Totals per user for the day, the Monday-based week or the month holding p_date, ranked."""
    day = datetime.date.fromisoformat(p_date)
    first = {'daily': day, 'weekly': day - datetime.timedelta(days=day.weekday()),
             'monthly': day.replace(day=1)}[p_period]
    totals = {}
    for (user_id, date), seconds in DB.get('times', {}).items():
        if first <= datetime.date.fromisoformat(date) <= day:
            totals[user_id] = totals.get(user_id, 0) + seconds
    ranked = sorted((t for t in totals.items() if t[1] > 0), key=lambda t: -t[1])
    return [dict(DB['users'][user_id], rank=i + 1, user_id=user_id, total_seconds=seconds)
            for i, (user_id, seconds) in enumerate(ranked)]
