-- Sample dataset 2 "Forest trees" of the stand-in server (target/sample/databases/trees.db). Taxa 201-205; list 2.
.read src/main/sql/data.sql
INSERT INTO taxon VALUES (201,NULL,0,0,0,0),(202,'quercus_robur.png',0,0,0,0),(203,NULL,0,0,0,0),(204,NULL,0,0,0,0),
(205,NULL,0,0,0,0);
INSERT INTO taxon_dataset SELECT id,2,1 FROM taxon;
-- kingdom 2 plants; 5000000 family, 8000000 species
INSERT INTO taxon_concept VALUES (201,1,2,5000000),(202,1,2,8000000),(203,1,2,8000000),(204,1,2,5000000),
(205,1,2,8000000);
INSERT INTO taxon_name VALUES (201,1,0,'Fagaceae','Dumortier',1829,1,1,1),(201,3,1,'Beech family',NULL,0,1,1,1),
(202,1,0,'Quercus robur','Linnaeus',1753,1,1,1),(202,3,1,'English oak',NULL,0,1,1,1),
(203,1,0,'Fagus sylvatica','Linnaeus',1753,1,1,1),(203,3,1,'European beech',NULL,0,1,1,1),
(204,1,0,'Pinaceae','Sprengel',1830,1,1,1),(204,3,1,'Pine family',NULL,0,1,1,1),
(205,1,0,'Pinus sylvestris','Linnaeus',1753,1,1,1),(205,3,1,'Scots pine',NULL,0,1,1,1);
INSERT INTO taxon_relation VALUES (201,202,1,99,1),(201,203,1,99,1),(204,205,1,99,1);
INSERT INTO taxon_relation SELECT id2,id1,91,99,1 FROM taxon_relation;
INSERT INTO taxon_reference VALUES (202,1,'Quercus_robur',1),(203,1,'Fagus_sylvatica',1),(205,1,'Pinus_sylvestris',1);
INSERT INTO taxon_blob VALUES
(202,3,1,17,'quercus_robur.png','English oak','BioGuide sample',4,'quercus_robur.png',100,1),
(202,1,1,17,'Quercus_robur_1.png','English oak in summer','BioGuide sample',2,'Quercus_robur_1.png',100,1);
-- 111-1 growth habit, 21-2 habitat, 11-1 IUCN, 40-8 colour of the flower (subject 202) and fruit (203);
-- 40-9 height m
INSERT INTO taxon_trait (id,trait_group,trait_key,trait_value_int,trait_subject,source,license,score) VALUES
(202,111,1,1,0,1,1,1),(203,111,1,1,0,1,1,1),(205,111,1,1,0,1,1,1),
(202,21,2,2,0,1,1,1),(203,21,2,2,0,1,1,1),(205,21,2,3,0,1,1,1),
(202,11,1,1,0,1,1,1),(203,11,1,1,0,1,1,1),(205,11,1,1,0,1,1,1),
(202,40,8,7,202,1,1,1),(203,40,8,7,202,1,1,1),(205,40,8,6,202,1,1,1),
(202,40,8,3,203,1,1,1),(203,40,8,3,203,1,1,1),(205,40,8,3,203,1,1,1);
INSERT INTO taxon_trait (id,trait_group,trait_key,trait_value_float_a,trait_value_float_b,trait_subject,source,license,score) VALUES
(202,40,9,25,40,2,1,1,1),(203,40,9,30,40,2,1,1,1),(205,40,9,20,35,2,1,1,1);
INSERT INTO list VALUES (2,'Broadleaf trees',1,'quercus_robur.png','Trees with broad leaves.',2);
INSERT INTO list_region VALUES (2,3);
INSERT INTO taxon_list VALUES (202,2),(203,2);
