-- The newer version of "Garden birds" (served after SpeciesServer.publishUpdate): the blackbird (107) is
-- gone, the song thrush (108) is new.
.read stubs/data/databases/garden_birds.sql
DELETE FROM taxon WHERE id = 107;
DELETE FROM taxon_dataset WHERE id = 107;
DELETE FROM taxon_concept WHERE id = 107;
DELETE FROM taxon_name WHERE id = 107;
DELETE FROM taxon_relation WHERE 107 IN (id1, id2);
DELETE FROM taxon_reference WHERE id = 107;
DELETE FROM taxon_blob WHERE id = 107;
DELETE FROM taxon_trait WHERE id = 107;
INSERT INTO taxon VALUES (108,NULL,0,0,0,0);
INSERT INTO taxon_dataset VALUES (108,1,1);
INSERT INTO taxon_concept VALUES (108,1,1,8000000);
INSERT INTO taxon_name VALUES (108,1,0,'Turdus philomelos','Brehm',1831,1,1,1),(108,3,1,'Song thrush',NULL,0,1,1,1);
INSERT INTO taxon_relation VALUES (106,108,1,99,1),(108,106,91,99,1);
INSERT INTO taxon_trait (id,trait_group,trait_key,trait_value_int,trait_subject,source,license,score) VALUES
(108,11,1,1,0,1,1,1);
