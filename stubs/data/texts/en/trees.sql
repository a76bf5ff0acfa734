-- English text pack of "Forest trees" (target/sample/texts/en/trees.db).
.read src/main/sql/data.sql
INSERT INTO taxon_text VALUES
(202,'English oak','<html><head><title>English oak</title></head><body><h1>English oak</h1><p>A large deciduous tree with lobed leaves and acorns on long stalks. It can live for many centuries.</p></body></html>','1',1,'Wikipedia contributors',1,'Quercus_robur',1,0,4),
(205,'Scots pine','<html><head><title>Scots pine</title></head><body><h1>Scots pine</h1><p>An evergreen conifer with paired blue-green needles and orange bark high on the trunk.</p></body></html>','1',1,'Wikipedia contributors',1,'Pinus_sylvestris',1,0,4);
