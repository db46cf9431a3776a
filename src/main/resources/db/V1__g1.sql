-- G1: administradores, auditoría, enrolamiento de PCs y servidores, usuarios, grupos e inventario USB.

CREATE TABLE admin_account (
    id TEXT PRIMARY KEY,
    login TEXT NOT NULL UNIQUE,
    password_hash TEXT NOT NULL,
    status TEXT NOT NULL DEFAULT 'ENABLED',
    failed_logins INTEGER NOT NULL DEFAULT 0,
    locked_until TEXT,
    created_at TEXT NOT NULL
);

CREATE TABLE audit_event (
    id INTEGER PRIMARY KEY,
    ts TEXT NOT NULL,
    actor_kind TEXT NOT NULL,
    actor TEXT,
    action TEXT NOT NULL,
    object TEXT,
    result TEXT NOT NULL,
    detail TEXT
);

CREATE TABLE enrollment_code (
    id TEXT PRIMARY KEY,
    kind TEXT NOT NULL,
    code_hash TEXT NOT NULL UNIQUE,
    label TEXT,
    prebound_id TEXT,
    expires_at TEXT NOT NULL,
    created_by TEXT NOT NULL,
    created_at TEXT NOT NULL,
    used_at TEXT,
    used_by TEXT,
    revoked_at TEXT
);

CREATE TABLE windows_agent (
    id TEXT PRIMARY KEY,
    code TEXT NOT NULL UNIQUE,
    public_key TEXT NOT NULL,
    fingerprint TEXT NOT NULL UNIQUE,
    key_storage TEXT,
    status TEXT NOT NULL,
    hostname TEXT,
    os TEXT,
    version TEXT,
    created_at TEXT NOT NULL,
    approved_at TEXT,
    approved_by TEXT,
    last_seen TEXT,
    last_address TEXT,
    info_json TEXT,
    instance_counter INTEGER NOT NULL DEFAULT 0,
    instance_id TEXT
);

CREATE TABLE usb_server (
    id TEXT PRIMARY KEY,
    code TEXT NOT NULL UNIQUE,
    public_key TEXT NOT NULL,
    fingerprint TEXT NOT NULL UNIQUE,
    key_storage TEXT,
    status TEXT NOT NULL,
    hostname TEXT,
    os TEXT,
    version TEXT,
    created_at TEXT NOT NULL,
    approved_at TEXT,
    approved_by TEXT,
    last_seen TEXT,
    last_address TEXT,
    info_json TEXT,
    instance_counter INTEGER NOT NULL DEFAULT 0,
    instance_id TEXT
);

CREATE TABLE retired_key (
    id INTEGER PRIMARY KEY,
    owner_kind TEXT NOT NULL,
    owner_id TEXT NOT NULL,
    fingerprint TEXT NOT NULL,
    retired_at TEXT NOT NULL,
    reason TEXT
);

CREATE TABLE server_endpoint (
    id INTEGER PRIMARY KEY,
    server_id TEXT NOT NULL REFERENCES usb_server (id),
    kind TEXT NOT NULL,
    host TEXT NOT NULL,
    port INTEGER NOT NULL,
    source TEXT NOT NULL,
    enabled INTEGER NOT NULL DEFAULT 1,
    last_reported TEXT,
    UNIQUE (server_id, kind, host, port)
);

CREATE TABLE app_user (
    id TEXT PRIMARY KEY,
    code TEXT NOT NULL UNIQUE,
    name TEXT NOT NULL,
    status TEXT NOT NULL,
    notes TEXT,
    created_at TEXT NOT NULL,
    deleted_at TEXT
);

CREATE TABLE user_identity (
    id TEXT PRIMARY KEY,
    user_id TEXT NOT NULL REFERENCES app_user (id),
    provider TEXT NOT NULL,
    subject TEXT NOT NULL,
    agent_id TEXT REFERENCES windows_agent (id),
    status TEXT NOT NULL,
    created_at TEXT NOT NULL
);

CREATE UNIQUE INDEX ux_user_identity_active ON user_identity (provider, subject) WHERE status = 'ACTIVE';

CREATE TABLE dongle_type (
    id TEXT PRIMARY KEY,
    code TEXT NOT NULL UNIQUE,
    name TEXT NOT NULL,
    color TEXT NOT NULL,
    description TEXT,
    interchangeable INTEGER NOT NULL,
    max_lease_minutes INTEGER,
    allow_remote INTEGER NOT NULL DEFAULT 0,
    status TEXT NOT NULL,
    created_at TEXT NOT NULL
);

CREATE TABLE usb_device (
    id TEXT PRIMARY KEY,
    server_id TEXT NOT NULL REFERENCES usb_server (id),
    vendor_id TEXT NOT NULL,
    product_id TEXT NOT NULL,
    serial TEXT,
    physical_path TEXT NOT NULL,
    current_busid TEXT,
    manufacturer TEXT,
    product TEXT,
    identity_mode TEXT NOT NULL,
    present INTEGER NOT NULL,
    protected INTEGER NOT NULL,
    in_use INTEGER NOT NULL,
    server_state TEXT,
    flags TEXT NOT NULL DEFAULT '',
    first_seen TEXT NOT NULL,
    last_seen TEXT NOT NULL,
    code TEXT UNIQUE,
    name TEXT,
    type_id TEXT REFERENCES dongle_type (id),
    admin_disabled INTEGER NOT NULL DEFAULT 0
);
