-- Sample dataset 3 "Mushrooms" of the stand-in server (target/sample/databases/mushrooms.db). Taxa 301-304; list 3.
.read src/main/sql/data.sql
INSERT INTO taxon VALUES (301,NULL,0,0,0,0),(302,'amanita_muscaria.png',0,0,0,0),(303,NULL,0,0,0,0),(304,NULL,0,0,0,0);
INSERT INTO taxon_dataset SELECT id,3,1 FROM taxon;
-- kingdom 3 fungi; 4000000 order, 8000000 species
INSERT INTO taxon_concept VALUES (301,1,3,4000000),(302,1,3,8000000),(303,1,3,4000000),(304,1,3,8000000);
INSERT INTO taxon_name VALUES (301,1,0,'Agaricales','Underwood',1899,1,1,1),(301,3,1,'Gilled mushrooms',NULL,0,1,1,1),
(302,1,0,'Amanita muscaria','(L.) Lam.',1783,1,1,1),(302,3,1,'Fly agaric',NULL,0,1,1,1),
(303,1,0,'Boletales','E.-J. Gilbert',1931,1,1,1),(303,3,1,'Boletes',NULL,0,1,1,1),
(304,1,0,'Boletus edulis','Bull.',1782,1,1,1),(304,3,1,'Penny bun',NULL,0,1,1,1);
INSERT INTO taxon_relation VALUES (301,302,1,99,1),(303,304,1,99,1);
INSERT INTO taxon_relation SELECT id2,id1,91,99,1 FROM taxon_relation;
INSERT INTO taxon_reference VALUES (302,1,'Amanita_muscaria',1),(304,1,'Boletus_edulis',1);
INSERT INTO taxon_blob VALUES
(302,3,1,17,'amanita_muscaria.png','Fly agaric','BioGuide sample',4,'amanita_muscaria.png',100,1),
(302,1,1,17,'Amanita_muscaria_1.png','Fly agaric in a birch wood','BioGuide sample',1,'Amanita_muscaria_1.png',100,1);
-- 101-1 cap shape, 101-2 hymenophore, 40-7 danger, 40-8 colour, 21-2 habitat; 40-9 height m
INSERT INTO taxon_trait (id,trait_group,trait_key,trait_value_int,trait_subject,source,license,score) VALUES
(302,101,1,1,0,1,1,1),(302,101,1,2,0,1,1,1),(304,101,1,1,0,1,1,1),
(302,101,2,1,0,1,1,1),(304,101,2,2,0,1,1,1),(302,40,7,2,0,1,1,1),
(302,40,8,4,0,1,1,1),(302,40,8,2,0,1,1,1),(304,40,8,3,0,1,1,1),
(302,21,2,1,0,1,1,1),(304,21,2,1,0,1,1,1);
INSERT INTO taxon_trait (id,trait_group,trait_key,trait_value_float_a,trait_value_float_b,trait_subject,source,license,score) VALUES
(302,40,9,0.08,0.2,2,1,1,1),(304,40,9,0.08,0.25,2,1,1,1);
INSERT INTO list VALUES (3,'Poisonous mushrooms',1,'amanita_muscaria.png','Mushrooms that must not be eaten.',3);
INSERT INTO list_region VALUES (3,2);
INSERT INTO taxon_list VALUES (302,3);
