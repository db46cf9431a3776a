-- G3: claves y sesiones de usuario, modo del agente y sincronización de los servidores.

CREATE TABLE user_enroll_code (
    id TEXT PRIMARY KEY,
    code_hash TEXT NOT NULL UNIQUE,
    user_id TEXT NOT NULL REFERENCES app_user (id),
    agent_id TEXT REFERENCES windows_agent (id),
    expires_at TEXT NOT NULL,
    created_by TEXT NOT NULL,
    created_at TEXT NOT NULL,
    used_at TEXT,
    used_by TEXT
);

CREATE TABLE user_key (
    id TEXT PRIMARY KEY,
    user_id TEXT NOT NULL REFERENCES app_user (id),
    agent_id TEXT NOT NULL REFERENCES windows_agent (id),
    public_key TEXT NOT NULL,
    fingerprint TEXT NOT NULL UNIQUE,
    windows_sid TEXT NOT NULL,
    account TEXT,
    status TEXT NOT NULL,
    created_at TEXT NOT NULL,
    approved_at TEXT,
    approved_by TEXT,
    revoked_at TEXT,
    last_login TEXT
);

CREATE TABLE user_session (
    id TEXT PRIMARY KEY,
    user_id TEXT NOT NULL,
    key_id TEXT NOT NULL REFERENCES user_key (id),
    agent_id TEXT NOT NULL,
    windows_sid TEXT NOT NULL,
    win_session TEXT NOT NULL,
    created_at TEXT NOT NULL,
    expires_at TEXT NOT NULL,
    ended_at TEXT,
    ended_reason TEXT
);

ALTER TABLE device_lease ADD COLUMN user_session TEXT;

ALTER TABLE windows_agent ADD COLUMN agent_mode TEXT;

ALTER TABLE usb_server ADD COLUMN access_mode TEXT;

ALTER TABLE usb_server ADD COLUMN isolation_json TEXT;

ALTER TABLE usb_server ADD COLUMN last_sync TEXT;

ALTER TABLE usb_device ADD COLUMN session_lease TEXT;

ALTER TABLE usb_device ADD COLUMN session_seen_at TEXT;
