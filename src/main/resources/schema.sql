-- The tables that nl.evlavel.docstore.util reads: a document, its versions, and where each
-- version lies in the store (gen_document.name, its path under the store's URL).
CREATE TABLE IF NOT EXISTS gen_document (
    doc_id serial PRIMARY KEY,
    name text,
    contenttype text
);

CREATE TABLE IF NOT EXISTS vp_document (
    doc_id integer PRIMARY KEY,
    guid uuid,
    title text
);

CREATE TABLE IF NOT EXISTS vp_doc_version (
    doc_id integer,
    guid uuid,
    version_nr integer,
    provider_id integer
);
