-- Sample dataset 1 "Garden birds" of the stand-in server: a data.db-shaped file (build/android.sh makes it
-- into target/sample/databases/garden_birds.db). Taxa 101-107; list 1.
.read src/main/sql/data.sql
INSERT INTO taxon VALUES (101,NULL,0,0,0,0),(102,NULL,0,0,0,0),(103,NULL,0,0,0,0),(104,'parus_major.png',0,0,0,0),
(105,'cyanistes_caeruleus.png',0,0,0,0),(106,NULL,0,0,0,0),(107,'turdus_merula.png',0,0,0,0);
INSERT INTO taxon_dataset SELECT id,1,1 FROM taxon;
-- ranks: 3000000 class, 4000000 order, 5000000 family, 8000000 species; kingdom 1 animals
INSERT INTO taxon_concept VALUES (101,1,1,3000000),(102,1,1,4000000),(103,1,1,5000000),(104,1,1,8000000),
(105,1,1,8000000),(106,1,1,5000000),(107,1,1,8000000);
-- type 1 scientific, 2 synonym, 3 common (language 1 en, 2 de)
INSERT INTO taxon_name VALUES (101,1,0,'Aves','Linnaeus',1758,1,1,1),(101,3,1,'Birds',NULL,0,1,1,1),
(102,1,0,'Passeriformes','Linnaeus',1758,1,1,1),(102,3,1,'Perching birds',NULL,0,1,1,1),
(103,1,0,'Paridae','Vigors',1825,1,1,1),(103,3,1,'Tits',NULL,0,1,1,1),
(104,1,0,'Parus major','Linnaeus',1758,1,1,1),(104,3,1,'Great tit',NULL,0,1,1,1),(104,3,2,'Kohlmeise',NULL,0,1,1,1),
(105,1,0,'Cyanistes caeruleus','Linnaeus',1758,1,1,1),(105,2,0,'Parus caeruleus','Linnaeus',1758,0.5,1,0),
(105,3,1,'Eurasian blue tit',NULL,0,1,1,1),
(106,1,0,'Turdidae','Rafinesque',1815,1,1,1),(106,3,1,'Thrushes',NULL,0,1,1,1),
(107,1,0,'Turdus merula','Linnaeus',1758,1,1,1),(107,3,1,'Common blackbird',NULL,0,1,1,1);
-- relations in the consolidated system 99: type 1 parent -> child, types 91 (main ranks) and 2 child -> parent
INSERT INTO taxon_relation VALUES (101,102,1,99,1),(102,103,1,99,1),(103,104,1,99,1),(103,105,1,99,1),
(102,106,1,99,1),(106,107,1,99,1);
INSERT INTO taxon_relation SELECT id2,id1,91,99,1 FROM taxon_relation;
INSERT INTO taxon_relation SELECT id1,id2,2,99,1 FROM taxon_relation WHERE relation_type = 91;
INSERT INTO taxon_reference VALUES (104,1,'Great_tit',1),(105,1,'Eurasian_blue_tit',1),(107,1,'Common_blackbird',1),
(104,4,'1049458',0);
-- blobs: 3 thumbnail, 1 picture (source 17 wikicommons), 2 audio (source 20 xeno-canto); licences 1-4
INSERT INTO taxon_blob VALUES
(104,3,1,17,'parus_major.png','Great tit','BioGuide sample',4,'parus_major.png',100,1),
(104,1,1,17,'Parus_major_1.png','Great tit on a branch','BioGuide sample',1,'Parus_major_1.png',100,1),
(104,1,1,17,'Parus_major_2.png','Great tit at a feeder','BioGuide sample',2,'Parus_major_2.png',100,0.8),
(104,2,1,20,'XC100001.wav','Great tit song','BioGuide sample',3,'100001',100,1),
(105,3,1,17,'cyanistes_caeruleus.png','Eurasian blue tit','BioGuide sample',4,'cyanistes_caeruleus.png',100,1),
(107,3,1,17,'turdus_merula.png','Common blackbird','BioGuide sample',4,'turdus_merula.png',100,1);
-- traits: 10-1 extinction, 10-2 trend, 11-1 IUCN, 21-2 habitat, 22-1 diet, 22-3 migration, 40-8 colour (enum);
-- 40-1 weight kg, 40-2 length m, 40-3 wingspan m (float a..b, subject 2 individual; 40-2 subject 101 wing)
INSERT INTO taxon_trait (id,trait_group,trait_key,trait_value_int,trait_subject,source,license,score) VALUES
(104,10,1,1,0,1,1,1),(105,10,1,1,0,1,1,1),(107,10,1,1,0,1,1,1),
(104,10,2,2,0,1,1,1),(105,10,2,1,0,1,1,1),(107,10,2,2,0,1,1,1),
(104,11,1,1,0,1,1,1),(105,11,1,1,0,1,1,1),(107,11,1,1,0,1,1,1),
(104,21,2,2,0,1,1,1),(104,21,2,10,0,1,1,1),(105,21,2,2,0,1,1,1),(107,21,2,1,0,1,1,1),(107,21,2,10,0,1,1,1),
(104,22,1,4,0,1,1,1),(105,22,1,4,0,1,1,1),(107,22,1,3,0,1,1,1),
(104,22,3,1,0,1,1,1),(105,22,3,1,0,1,1,1),(107,22,3,2,0,1,1,1),
(104,40,8,6,0,1,1,1),(104,40,8,1,0,1,1,1),(105,40,8,8,0,1,1,1),(105,40,8,6,0,1,1,1),(107,40,8,1,0,1,1,1);
INSERT INTO taxon_trait (id,trait_group,trait_key,trait_value_float_a,trait_value_float_b,trait_subject,source,license,score) VALUES
(104,40,1,0.016,0.021,2,1,1,1),(105,40,1,0.009,0.012,2,1,1,1),(107,40,1,0.08,0.12,2,1,1,1),
(104,40,2,0.125,0.14,2,1,1,1),(105,40,2,0.105,0.12,2,1,1,1),(107,40,2,0.235,0.29,2,1,1,1),
(104,40,3,0.225,0.255,2,1,1,1),(105,40,3,0.17,0.2,2,1,1,1),(107,40,3,0.34,0.385,2,1,1,1),
(104,40,2,0.07,0.08,101,1,1,1);
INSERT INTO list VALUES (1,'Birds at the feeder',1,'parus_major.png','Birds that come to a winter feeder.',1);
INSERT INTO list_region VALUES (1,2);
INSERT INTO taxon_list VALUES (104,1),(105,1);
