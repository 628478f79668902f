"""Stand-in for the sign-in services (Google sign-in and Firebase email/password auth), which are
not rebuilt here: a plain local account list in the backend stand-in's memory (DB['accounts']).

An email account is made on its first sign-in and its password is checked afterwards; a "Google"
sign-in trusts the Google address it is given (the app's stand-in account picker). The app's own
account state (signed in, user id, guest) is kept by the app; this only answers who an address is.
"""
import hashlib, time, uuid
from server import DB, RpcError, rpc


def _accounts():
    return DB.setdefault('accounts', {})


def _hash(password):
    return hashlib.sha256(password.encode()).hexdigest()


def _by_email(email):
    return next((a for a in _accounts().values() if a['email'] == email), None)


def _email(value):
    email = (value or '').strip().lower()
    if '@' not in email or email.startswith('@') or email.endswith('@'):
        raise RpcError('Enter a valid email address')
    return email


def _answer(account):
    record = DB.get('cloud_records', {}).get(account['uid'])
    return {'uid': account['uid'], 'email': account['email'], 'providers': sorted(account['providers']),
            'display_name': account['email'].split('@')[0], 'photo_url': account.get('photo_url'),
            'last_sync_at': record['last_modified_timestamp'] if record else 0}


def _new_account(email):
    account = {'uid': uuid.uuid4().hex, 'email': email, 'providers': set(), 'created_at': int(time.time() * 1000)}
    _accounts()[account['uid']] = account
    return account


def _account(uid):
    account = _accounts().get(uid)
    if account is None:
        raise RpcError('No such account')
    return account


@rpc
def auth_sign_in_email(p_email, p_password):
    email = _email(p_email)
    if len(p_password or '') < 6:
        raise RpcError('The password needs at least 6 characters')
    account = _by_email(email)
    if account is None:
        account = _new_account(email)
        account['providers'].add('password')
        account['password'] = _hash(p_password)
    elif 'password' not in account['providers']:
        raise RpcError('This account signs in with Google')
    elif account['password'] != _hash(p_password):
        raise RpcError('Wrong password')
    return _answer(account)


@rpc
def auth_sign_in_google(p_email):
    email = _email(p_email)
    account = _by_email(email) or _new_account(email)
    account['providers'].add('google')
    return _answer(account)


@rpc
def auth_reset_password(p_email):
    account = _by_email(_email(p_email))
    if account is None or 'password' not in account['providers']:
        raise RpcError('No email account uses this address')
    DB.setdefault('password_resets', []).append({'email': account['email'], 'at': int(time.time() * 1000)})
    return {'sent_to': account['email']}


@rpc
def auth_link_provider(p_user_id, p_provider, p_email, p_password=None):
    account = _account(p_user_id)
    other = _by_email(_email(p_email))
    if other is not None and other is not account:
        raise RpcError('This address belongs to another account')
    if p_provider == 'password':
        if len(p_password or '') < 6:
            raise RpcError('The password needs at least 6 characters')
        account['password'] = _hash(p_password)
    elif p_provider != 'google':
        raise RpcError('Unknown provider')
    account['email'] = _email(p_email)
    account['providers'].add(p_provider)
    return _answer(account)


@rpc
def auth_unlink_provider(p_user_id, p_provider):
    account = _account(p_user_id)
    if p_provider not in account['providers']:
        raise RpcError('This sign-in method is not linked')
    if len(account['providers']) == 1:
        raise RpcError('The only sign-in method of an account cannot be removed')
    account['providers'].discard(p_provider)
    return _answer(account)


@rpc
def auth_delete_account(p_user_id):
    _account(p_user_id)
    del _accounts()[p_user_id]
    DB.get('cloud_records', {}).pop(p_user_id, None)
    DB.get('profiles', {}).pop(p_user_id, None)
    return {'deleted': p_user_id}
