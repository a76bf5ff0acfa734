-- Schema "enum": lookup tables, copied from the assets at every start (structure version 6).
-- Translated columns (title, name, value_name below) hold an enum_string id; lang -1 is the fallback.
CREATE TABLE enum_string (id INTEGER, table_name TEXT, column_name TEXT, lang INTEGER, value TEXT,
  PRIMARY KEY (table_name, column_name, id, lang));
CREATE TABLE enum_language (id INTEGER PRIMARY KEY, substantivum TEXT, adverbium TEXT, english TEXT, iso_639_1 TEXT);
CREATE TABLE enum_dataset_group (id INTEGER PRIMARY KEY, title INTEGER, icon TEXT, types TEXT);
CREATE TABLE enum_dataset_type (id INTEGER PRIMARY KEY, text TEXT);
CREATE TABLE enum_data_blob_formal_type (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE enum_data_blob_semantic_type (id INTEGER PRIMARY KEY, text TEXT);
CREATE TABLE enum_data_license (id INTEGER PRIMARY KEY, text TEXT, url TEXT, path TEXT);
CREATE TABLE enum_data_source (id INTEGER PRIMARY KEY, is_source INTEGER, text TEXT, url TEXT, link_url TEXT,
  icon TEXT, license INTEGER, citation TEXT);
CREATE TABLE enum_name_type (id INTEGER PRIMARY KEY, text TEXT);
CREATE TABLE enum_relation_type (id INTEGER PRIMARY KEY, taxonomic INTEGER, text TEXT);
CREATE TABLE enum_subject (id INTEGER PRIMARY KEY, name INTEGER);
CREATE TABLE enum_taxonomic_code (id INTEGER PRIMARY KEY, short TEXT, description TEXT);
CREATE TABLE enum_taxonomic_kingdom (id INTEGER PRIMARY KEY, text TEXT);
-- taxonomic_code 0: rank shared by all codes.
CREATE TABLE enum_taxonomic_rank (id INTEGER, taxonomic_code INTEGER, name INTEGER, importance INTEGER);
CREATE TABLE enum_taxonomic_system (id INTEGER PRIMARY KEY, text TEXT, description TEXT);
CREATE TABLE enum_text_type (id INTEGER PRIMARY KEY, text TEXT);
-- data_type: 1 enum, 2 int, 3 float.
CREATE TABLE enum_trait (trait_group INTEGER, id INTEGER, name INTEGER, is_multivalue INTEGER, data_type INTEGER,
  unit TEXT, is_hierarchic INTEGER, is_experimental INTEGER);
CREATE TABLE enum_trait_group (id INTEGER PRIMARY KEY, name TEXT);
-- value_icon: an icon under assets/icons/ or a colour "#RRGGBB"; hierarchic values in pre-order.
CREATE TABLE enum_trait_value (trait_group INTEGER, trait_id INTEGER, value_id INTEGER, value_name INTEGER,
  value_abbrev TEXT, value_icon TEXT, value_hint TEXT, value_sort INTEGER, value_parent_id INTEGER,
  value_has_children INTEGER, value_hierarchy_depth INTEGER);

INSERT INTO enum_language VALUES (1,'English','In English','English','en'),(2,'Deutsch','Auf Deutsch','German','de'),
(3,'Čeština','Česky','Czech','cs');
INSERT INTO enum_dataset_group VALUES (1,'Birds','enum_dataset_group/birds.png','3,4,5'),
(2,'Plants','enum_dataset_group/plants.png','3,4'),(3,'Fungi','enum_dataset_group/fungi.png','3,5'),
(9999,'Local','enum_dataset_group/local.png','3');
INSERT INTO enum_dataset_type VALUES (1,'Static parent'),(2,'Static child'),(3,'Regional checklist'),(4,'Taxonomy'),
(5,'Global checklist'),(6,'Custom');
INSERT INTO enum_data_blob_formal_type VALUES (1,'Picture'),(2,'Audio'),(3,'Thumbnail'),(4,'Text'),(5,'Lead'),(99,'Trait');
INSERT INTO enum_data_blob_semantic_type VALUES (1,'Unspecified'),(2,'Range map');
INSERT INTO enum_data_license VALUES
(1,'CC BY-SA 4.0','https://creativecommons.org/licenses/by-sa/4.0/','cc-by-sa-4.0.html'),
(2,'CC BY 4.0','https://creativecommons.org/licenses/by/4.0/','cc-by-4.0.html'),
(3,'CC BY-NC-SA 4.0','https://creativecommons.org/licenses/by-nc-sa/4.0/','cc-by-nc-sa-4.0.html'),
(4,'CC0 1.0','https://creativecommons.org/publicdomain/zero/1.0/','cc0-1.0.html');
INSERT INTO enum_data_source VALUES
(1,1,'Wikipedia','https://www.wikipedia.org/','https://en.wikipedia.org/wiki/{}','wikipedia.png',1,'Wikipedia, The Free Encyclopedia'),
(4,1,'Encyclopedia of Life','https://eol.org/','https://eol.org/pages/{}','eol.png',2,'Encyclopedia of Life'),
(17,1,'Wikimedia Commons','https://commons.wikimedia.org/','https://commons.wikimedia.org/wiki/File:{}','wikicommons.png',1,'Wikimedia Commons'),
(20,1,'xeno-canto','https://xeno-canto.org/','https://xeno-canto.org/{}','xenocanto.png',3,'xeno-canto: bird sounds from around the world');
INSERT INTO enum_name_type VALUES (1,'Scientific name'),(2,'Synonym'),(3,'Common name');
INSERT INTO enum_relation_type VALUES (1,1,'Child taxon'),(2,1,'Parent taxon'),(50,0,'Parent region'),
(91,1,'Parent taxon (main ranks)');
INSERT INTO enum_subject VALUES (2,'Individual'),(101,'Wing'),(202,'Flower'),(203,'Fruit');
INSERT INTO enum_taxonomic_code VALUES (1,'ICN','International Code of Nomenclature for algae, fungi, and plants'),
(2,'ICZN','International Code of Zoological Nomenclature');
INSERT INTO enum_taxonomic_kingdom VALUES (1,'Animals'),(2,'Plants'),(3,'Fungi');
INSERT INTO enum_taxonomic_rank VALUES (1000000,0,'Kingdom',1),(2000000,2,'Phylum',1),(2000000,1,'Division',1),
(3000000,0,'Class',1),(4000000,0,'Order',1),(5000000,0,'Family',1),(7000000,0,'Genus',1),(8000000,0,'Species',1),
(9000000,0,'Subspecies',2);
INSERT INTO enum_taxonomic_system VALUES (1,'Wikipedia','Taxonomy of Wikipedia'),(2,'ITIS','Integrated Taxonomic Information System'),
(3,'Clades','Phylogenetic clades'),(4,'EOL','Encyclopedia of Life'),(5,'IUCN','IUCN Red List taxonomy'),
(99,'Consolidated','Consolidated taxonomy');
INSERT INTO enum_text_type VALUES (1,'None'),(2,'Range');
INSERT INTO enum_trait_group VALUES (10,'Conservation'),(11,'Conservation status'),(21,'Biogeography'),(22,'Behaviour'),
(40,'Physical'),(101,'Mycology'),(111,'Botany');
INSERT INTO enum_trait VALUES (10,1,'Extinction',0,1,NULL,0,0),(10,2,'Population trend',0,1,NULL,0,0),
(11,1,'IUCN status',0,1,NULL,0,0),(21,2,'Habitat',1,1,NULL,1,0),(21,3,'Terrestriality',1,1,NULL,0,0),
(22,1,'Diet',1,1,NULL,0,0),(22,2,'Daily activity',1,1,NULL,0,0),(22,3,'Migration',0,1,NULL,0,0),
(40,1,'Weight',0,3,'kg',0,0),(40,2,'Length',0,3,'m',0,0),(40,3,'Wingspan',0,3,'m',0,0),(40,4,'Size',0,1,NULL,0,0),
(40,5,'Special features',1,1,NULL,0,0),(40,6,'Reproduction',0,1,NULL,0,0),(40,7,'Danger',1,1,NULL,0,0),
(40,8,'Colour',1,1,NULL,0,0),(40,9,'Height',0,3,'m',0,0),
(101,1,'Cap shape',1,1,NULL,0,0),(101,2,'Hymenophore',1,1,NULL,0,0),(111,1,'Growth habit',1,1,NULL,0,0);
INSERT INTO enum_trait_value (trait_group,trait_id,value_id,value_name) VALUES
(10,1,1,'Extant'),(10,1,2,'Extinct in the wild'),(10,1,3,'Extinct'),
(21,3,1,'Terrestrial'),(21,3,2,'Semi-aquatic'),(21,3,3,'Aquatic'),
(22,1,1,'Herbivore'),(22,1,2,'Carnivore'),(22,1,3,'Omnivore'),(22,1,4,'Insectivore'),
(22,2,1,'Diurnal'),(22,2,2,'Nocturnal'),(22,2,3,'Crepuscular'),(22,3,1,'Resident'),(22,3,2,'Migratory'),
(40,4,1,'Small'),(40,4,2,'Medium'),(40,4,3,'Large'),(40,5,1,'Horns'),(40,5,2,'Antlers'),(40,5,3,'Spines'),
(40,6,1,'Egg-laying'),(40,6,2,'Live-bearing'),(40,7,1,'Venomous'),(40,7,2,'Poisonous'),
(101,1,1,'Convex'),(101,1,2,'Flat'),(101,1,3,'Conical'),(101,1,4,'Funnel-shaped'),
(101,2,1,'Gills'),(101,2,2,'Pores'),(101,2,3,'Teeth'),
(111,1,1,'Tree'),(111,1,2,'Shrub'),(111,1,3,'Herb'),(111,1,4,'Climber');
INSERT INTO enum_trait_value (trait_group,trait_id,value_id,value_name,value_icon) VALUES
(10,2,1,'Increasing','enum_trait_value/trend_up.png'),(10,2,2,'Stable','enum_trait_value/trend_stable.png'),
(10,2,3,'Decreasing','enum_trait_value/trend_down.png'),
(40,8,1,'Black','#000000'),(40,8,2,'White','#FFFFFF'),(40,8,3,'Brown','#795548'),(40,8,4,'Red','#E53935'),
(40,8,5,'Pink','#EC407A'),(40,8,6,'Yellow','#FDD835'),(40,8,7,'Green','#43A047'),(40,8,8,'Blue','#1E88E5'),
(40,8,9,'Purple','#8E24AA');
INSERT INTO enum_trait_value (trait_group,trait_id,value_id,value_name,value_abbrev,value_icon) VALUES
(11,1,1,'Least concern','LC','#60C659'),(11,1,2,'Near threatened','NT','#CCE226'),(11,1,3,'Vulnerable','VU','#F9E814'),
(11,1,4,'Endangered','EN','#FC7F3F'),(11,1,5,'Critically endangered','CR','#D81E05'),
(11,1,6,'Extinct in the wild','EW','#542344'),(11,1,7,'Extinct','EX','#000000');
INSERT INTO enum_trait_value (trait_group,trait_id,value_id,value_name,value_parent_id,value_has_children,value_hierarchy_depth) VALUES
(21,2,1,'Forest',0,2,0),(21,2,2,'Deciduous forest',1,0,1),(21,2,3,'Coniferous forest',1,0,1),(21,2,4,'Grassland',0,0,0),
(21,2,5,'Wetland',0,2,0),(21,2,6,'Marsh',5,0,1),(21,2,7,'Bog',5,0,1),(21,2,8,'Fresh water',0,0,0),(21,2,9,'Sea',0,0,0),
(21,2,10,'Urban',0,0,0);

-- Move the English names of the translated columns to enum_string and keep their ids.
INSERT INTO enum_string SELECT rowid,'enum_dataset_group','title',-1,title FROM enum_dataset_group;
UPDATE enum_dataset_group SET title = rowid;
INSERT INTO enum_string SELECT rowid,'enum_subject','name',-1,name FROM enum_subject;
UPDATE enum_subject SET name = rowid;
INSERT INTO enum_string SELECT rowid,'enum_taxonomic_rank','name',-1,name FROM enum_taxonomic_rank;
UPDATE enum_taxonomic_rank SET name = rowid;
INSERT INTO enum_string SELECT rowid,'enum_trait','name',-1,name FROM enum_trait;
UPDATE enum_trait SET name = rowid;
INSERT INTO enum_string SELECT rowid,'enum_trait_value','value_name',-1,value_name FROM enum_trait_value;
UPDATE enum_trait_value SET value_name = rowid, value_sort = rowid;
