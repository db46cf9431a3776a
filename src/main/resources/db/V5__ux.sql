-- UX: catálogo de dongles.

CREATE TABLE dongle_catalog (
    device_id TEXT PRIMARY KEY REFERENCES usb_device (id),
    state TEXT NOT NULL,
    added_at TEXT NOT NULL,
    added_by TEXT NOT NULL,
    updated_at TEXT,
    updated_by TEXT
);
