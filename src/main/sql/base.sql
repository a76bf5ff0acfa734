-- Schema "base": the dataset catalogue, local state and regions (structure version 6).
CREATE TABLE bioguide_info (key TEXT PRIMARY KEY, value TEXT);
-- Columns in the order of BioGuideDataset.COLS_ALL.
CREATE TABLE bioguide_dataset (id INTEGER PRIMARY KEY, local_filename TEXT, server_filename TEXT,
  local_structure_version INTEGER, server_structure_version INTEGER,
  local_date_published INTEGER, server_date_published INTEGER, local_date_downloaded INTEGER, local_date_blobs_downloaded INTEGER,
  local_taxon_count INTEGER, server_taxon_count INTEGER, local_database_size INTEGER, server_database_size INTEGER,
  server_blobs_size INTEGER, type INTEGER, extinction INTEGER, regions TEXT, thumbnail TEXT,
  dataset_group INTEGER, local_blobs_image_count INTEGER, server_blobs_image_count INTEGER, local_blobs_audio_count INTEGER,
  server_blobs_audio_count INTEGER, local_used_traits TEXT, server_used_traits TEXT, score REAL,
  common_ancestor INTEGER, local_species_count INTEGER, server_species_count INTEGER);
CREATE TABLE dataset_description (id INTEGER, lang INTEGER, name TEXT, description TEXT, lead TEXT, PRIMARY KEY (id, lang));
CREATE TABLE dataset_text (id INTEGER, lang INTEGER, local_filename TEXT, server_filename TEXT,
  local_date_downloaded INTEGER, local_database_size INTEGER, server_database_size INTEGER, PRIMARY KEY (id, lang));
-- shape: zlib-compressed JSON [[[lon,lat],...],...] (rough outlines here).
CREATE TABLE region (id INTEGER PRIMARY KEY, name TEXT, min_longitude REAL, max_longitude REAL,
  min_latitude REAL, max_latitude REAL, longitude_add_360 INTEGER, source INTEGER, shape BLOB, iso_2char TEXT);
-- relation_type 50: id2 is the parent region of id1.
CREATE TABLE region_relation (id1 INTEGER, id2 INTEGER, relation_type INTEGER);
INSERT INTO region VALUES
(1,'Europe',-25,45,34,72,0,0,X'78DA8B8E8ED63532D5313689D5893641D0E646401A240164C4C60200ACC4091F',NULL),
(2,'Czech Republic',12.09,18.86,48.55,51.06,0,0,X'78DA358AC109003008C41692435B4FEC2CE2FE6B140BFD252455650B7A848AC59632C7161A344602AFF8702243FC803F78E24D1B394C76F705DB88122F','CZ'),
(3,'Germany',5.87,15.04,47.27,55.06,0,0,X'78DA8B8E8E36D5B330D73131D733328FD589363446669A1AE8198358A67A0626208E25820324CD803CB0660827361600AF291193','DE');
INSERT INTO region_relation VALUES (2,1,50),(3,1,50);
