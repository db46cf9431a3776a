-- G5: prioridad de direcciones para clientes por servidor.

CREATE TABLE server_client_policy (
    server_id TEXT PRIMARY KEY REFERENCES usb_server (id),
    endpoint_priority TEXT NOT NULL,
    updated_at TEXT NOT NULL,
    updated_by TEXT NOT NULL
);
