-- Schema "data": taxa and lists, filled from downloaded dataset files (structure version 6).
-- installDataset copies every table here with INSERT OR REPLACE ... SELECT *, so a dataset
-- file must hold each of them (taxon_text only in the text files) with the same column order.
CREATE TABLE taxon (id INTEGER PRIMARY KEY, thumbnail TEXT, date_downloaded_min INTEGER, date_downloaded_max INTEGER,
  date_processed INTEGER, blobs_size INTEGER);
CREATE TABLE taxon_blob (id INTEGER, formal_type INTEGER, semantic_type INTEGER, source INTEGER, filename TEXT,
  description TEXT, author TEXT, license INTEGER, source_ref TEXT, size INTEGER, score REAL);
CREATE TABLE taxon_concept (id INTEGER, taxonomic_system INTEGER, taxonomic_kingdom INTEGER, taxonomic_rank INTEGER);
CREATE TABLE taxon_dataset (id INTEGER, dataset INTEGER, is_primary INTEGER);
CREATE TABLE taxon_list (taxon_id INTEGER, list_id INTEGER);
CREATE TABLE taxon_name (id INTEGER, type INTEGER, language INTEGER, name TEXT, author TEXT, year INTEGER,
  score REAL, source INTEGER, preferred INTEGER);
CREATE TABLE taxon_reference (id INTEGER, data_source_id INTEGER, reference TEXT, is_primary INTEGER);
CREATE TABLE taxon_relation (id1 INTEGER, id2 INTEGER, relation_type INTEGER, taxonomic_system INTEGER, score REAL);
CREATE TABLE taxon_text (id INTEGER, name TEXT, content TEXT, types TEXT, source INTEGER, author TEXT, license INTEGER,
  source_ref TEXT, language INTEGER, subpage_id INTEGER, formal_type INTEGER);
CREATE TABLE taxon_trait (id INTEGER, trait_group INTEGER, trait_key INTEGER, trait_value_int INTEGER,
  trait_value_float_a REAL, trait_value_float_b REAL, trait_value_text TEXT, source INTEGER, source_text TEXT,
  license INTEGER, trait_subject INTEGER, score REAL);
-- Lists are not cleared before a reinstall: the keys make the copy replace them.
CREATE TABLE list (id INTEGER PRIMARY KEY, name TEXT, source INTEGER, thumbnail TEXT, lead TEXT, dataset_group INTEGER);
CREATE TABLE list_region (list_id INTEGER, region_id INTEGER, PRIMARY KEY (list_id, region_id));
