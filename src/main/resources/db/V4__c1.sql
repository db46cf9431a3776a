-- @foreign-keys-off
-- C1: clientes, sus PCs y sus códigos; access_grant se reconstruye con customer_id.

CREATE TABLE customer (
    id TEXT PRIMARY KEY,
    code TEXT NOT NULL UNIQUE,
    name TEXT NOT NULL UNIQUE,
    status TEXT NOT NULL,
    valid_to TEXT,
    notes TEXT,
    created_at TEXT NOT NULL,
    created_by TEXT NOT NULL,
    status_at TEXT NOT NULL,
    status_by TEXT NOT NULL,
    status_reason TEXT
);

CREATE TABLE customer_pc (
    agent_id TEXT PRIMARY KEY REFERENCES windows_agent (id),
    customer_id TEXT NOT NULL REFERENCES customer (id),
    label TEXT,
    added_at TEXT NOT NULL,
    added_by TEXT NOT NULL
);

CREATE TABLE customer_enroll_code (
    code_id TEXT PRIMARY KEY REFERENCES enrollment_code (id),
    customer_id TEXT NOT NULL REFERENCES customer (id),
    label TEXT
);

CREATE TABLE access_grant_c1 (
    id TEXT PRIMARY KEY,
    code TEXT NOT NULL UNIQUE,
    subject_kind TEXT NOT NULL,
    user_id TEXT REFERENCES app_user (id),
    agent_id TEXT REFERENCES windows_agent (id),
    target_kind TEXT NOT NULL,
    device_id TEXT REFERENCES usb_device (id),
    type_id TEXT REFERENCES dongle_type (id),
    reservation TEXT NOT NULL,
    keep_connected INTEGER NOT NULL,
    priority INTEGER NOT NULL,
    valid_from TEXT,
    valid_to TEXT,
    status TEXT NOT NULL,
    notes TEXT,
    created_at TEXT NOT NULL,
    created_by TEXT NOT NULL,
    updated_at TEXT,
    updated_by TEXT,
    customer_id TEXT REFERENCES customer (id)
);

INSERT INTO access_grant_c1 (id, code, subject_kind, user_id, agent_id, target_kind, device_id, type_id,
    reservation, keep_connected, priority, valid_from, valid_to, status, notes, created_at, created_by,
    updated_at, updated_by)
    SELECT id, code, subject_kind, user_id, agent_id, target_kind, device_id, type_id,
    reservation, keep_connected, priority, valid_from, valid_to, status, notes, created_at, created_by,
    updated_at, updated_by FROM access_grant;

DROP TABLE access_grant;

ALTER TABLE access_grant_c1 RENAME TO access_grant;

CREATE UNIQUE INDEX ux_grant_reserved_device ON access_grant (device_id) WHERE status = 'ENABLED' AND reservation <> 'NONE';

CREATE INDEX ix_grant_agent ON access_grant (agent_id);

CREATE INDEX ix_grant_user ON access_grant (user_id);

CREATE UNIQUE INDEX ux_grant_customer_device ON access_grant (customer_id, device_id) WHERE status <> 'DELETED';

CREATE UNIQUE INDEX ux_grant_customer_type ON access_grant (customer_id, type_id) WHERE status <> 'DELETED';
