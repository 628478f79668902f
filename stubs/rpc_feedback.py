"""Feedback RPCs of the backend stand-in (stubs/server.py): bug reports and suggestions."""
import json
import time

from server import DB, RpcError, rpc

CATEGORIES = ('BUG_REPORT', 'FEATURE_REQUEST', 'GENERAL_FEEDBACK')


@rpc
def submit_suggestion(p_category, p_subject, p_message, p_post_to_dashboard=False, p_metadata='{}', p_user_email=None):
    """Stores one suggestion; the app sends a message of 5 to 2000 characters."""
    if p_category not in CATEGORIES:
        raise RpcError(f'unknown category: {p_category}')
    if not 5 <= len(p_message) <= 2000:
        raise RpcError('message must be 5 to 2000 characters')
    rows = DB.setdefault('suggestions', [])
    rows.append({'id': len(rows) + 1, 'category': p_category, 'subject': p_subject[:100], 'message': p_message,
                 'post_to_dashboard': bool(p_post_to_dashboard), 'metadata': json.loads(p_metadata or '{}'),
                 'user_email': p_user_email, 'created_at': int(time.time())})
    return {'id': len(rows)}

