-- G2: permisos, leases de dispositivos y latido del Gateway.

CREATE TABLE access_grant (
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
    updated_by TEXT
);

CREATE UNIQUE INDEX ux_grant_reserved_device ON access_grant (device_id) WHERE status = 'ENABLED' AND reservation <> 'NONE';

CREATE INDEX ix_grant_agent ON access_grant (agent_id);

CREATE INDEX ix_grant_user ON access_grant (user_id);

CREATE TABLE grant_pc_scope (
    grant_id TEXT NOT NULL REFERENCES access_grant (id),
    agent_id TEXT NOT NULL REFERENCES windows_agent (id),
    PRIMARY KEY (grant_id, agent_id)
);

CREATE TABLE device_lease (
    id TEXT PRIMARY KEY,
    grant_id TEXT NOT NULL REFERENCES access_grant (id),
    device_id TEXT NOT NULL REFERENCES usb_device (id),
    agent_id TEXT NOT NULL REFERENCES windows_agent (id),
    user_id TEXT REFERENCES app_user (id),
    auth_method TEXT NOT NULL,
    mode TEXT NOT NULL,
    status TEXT NOT NULL,
    epoch INTEGER NOT NULL,
    server_id TEXT,
    busid TEXT,
    granted_at TEXT NOT NULL,
    renewed_at TEXT,
    expires_at TEXT NOT NULL,
    max_until TEXT,
    ended_at TEXT,
    ended_reason TEXT,
    ended_by TEXT
);

CREATE UNIQUE INDEX ux_lease_live_device ON device_lease (device_id) WHERE status IN ('GRANTED', 'ACTIVE');

CREATE TABLE gateway_run (
    id TEXT PRIMARY KEY,
    version TEXT NOT NULL,
    started_at TEXT NOT NULL,
    last_tick TEXT NOT NULL
);

ALTER TABLE usb_device ADD COLUMN lease_epoch INTEGER NOT NULL DEFAULT 0;
