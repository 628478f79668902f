"""The account part of the backend stand-in: each user's cloud record (the app's data as one JSON
document), the account profile and the profile submission, and the app releases that the update
check reads. Kept in memory in DB, like every part of stubs/server.py."""
import time
from server import DB, RpcError, rpc


def _now():
    return int(time.time() * 1000)


@rpc
def get_cloud_record(p_user_id):
    return DB.setdefault('cloud_records', {}).get(p_user_id)


@rpc
def put_cloud_record(p_user_id, p_data, p_last_modified_timestamp):
    if not p_user_id:
        raise RpcError('Not signed in')
    record = {'data': p_data, 'last_modified_timestamp': int(p_last_modified_timestamp), 'updated_at': _now()}
    DB.setdefault('cloud_records', {})[p_user_id] = record
    return {'updated_at': record['updated_at']}


@rpc
def save_user_profile(p_user_id, p_email, p_terms_version):
    profile = DB.setdefault('profiles', {}).setdefault(p_user_id, {})
    profile.update(email=p_email, terms_version=p_terms_version, signed_in_at=_now())
    return profile


@rpc
def submit_profile(p_user_id, p_name, p_bio, p_exam_id, p_avatar_url, p_daily_goal_minutes):
    name = (p_name or '').strip()
    if not name:
        raise RpcError('The name is empty')
    for uid, other in DB.setdefault('profiles', {}).items():
        if uid != p_user_id and (other.get('name') or '').lower() == name.lower():
            raise RpcError(f'The name "{name}" is taken')
    profile = DB['profiles'].setdefault(p_user_id, {})
    profile.update(name=name, bio=p_bio, exam_id=p_exam_id, avatar_url=p_avatar_url,
                   daily_goal_minutes=int(p_daily_goal_minutes), updated_at=_now())
    return {'message': 'Profile saved'}


@rpc
def get_public_profile(p_user_id):
    """The name, bio and exam that another student submitted, for their profile on the leaderboard."""
    profile = DB.setdefault('profiles', {}).get(p_user_id, {})
    return {k: profile.get(k) for k in ('name', 'bio', 'exam_id')}


@rpc
def publish_app_version(p_version_code, p_version_name, p_download_url, p_notes=''):
    release = {'version_code': int(p_version_code), 'version_name': p_version_name,
               'download_url': p_download_url, 'notes': p_notes}
    DB.setdefault('releases', []).append(release)
    return release


@rpc
def latest_app_version():
    releases = DB.get('releases', [])
    return max(releases, key=lambda r: r['version_code']) if releases else None
